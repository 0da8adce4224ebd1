/*
 * Sealed set of list item kinds: detail data, an H5 page id and a comment. A when over
 * DiscoverInfo can therefore cover every case without an else branch.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

sealed class DiscoverInfo {
   class DetailInfo protected constructor(): DiscoverInfo() {
      val detailData: com.syvolin.mirrorlesscamera.kotlin.Discover.DetailData? = null

      /**
       * Equality, hashCode and toString depend only on detailData, the same way a data class would
       * behave.
       */
      override fun equals(other: Any?): Boolean {
         if (this === other) return true
         return other is DetailInfo && detailData == other.detailData
      }

      override fun hashCode(): Int = detailData?.hashCode() ?: 0

      override fun toString(): String = "DetailInfo(detailData=$detailData)"
   }

   data class DetailH5Info(val id: Int): DiscoverInfo()
   data class CommentInfo(val commentData: com.syvolin.mirrorlesscamera.kotlin.Discover.CommentData): DiscoverInfo() {
      fun getComment() = commentData
   }
}
