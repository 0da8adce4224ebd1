/*
 * Immutable share target that pairs a text resource id and an icon drawable id with a
 * SharePlatform. Equality and hashing both use all three fields.
 */
package com.syvolin.mirrorlesscamera.share

class PlatformItem(val name: Int, val previewId: Int, val sharePlatform: SharePlatform) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is PlatformItem && name == other.name && previewId == other.previewId && sharePlatform == other.sharePlatform
    }

    override fun hashCode(): Int {
        // For example, name=1 and previewId=2 give 31*1+2=33, then 31*33=1023 plus the platform's
        // hash.
        var result = name
        result = 31 * result + previewId
        result = 31 * result + sharePlatform.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlatformItem(name=$name, previewID=$previewId, sharePlatform=$sharePlatform)"
    }

}
