package com.priberex.common.imageloader;

/**
 * A camera image address (GetFile URL) as a Glide model, so camera images go through
 * CameraFactory's loader instead of Glide's default URL loader. Two models with the same URL are
 * equal, so they share Glide's cache entries.
 */
public class GlideCameraUrl {
    private final String url;

    public GlideCameraUrl(String url) {
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GlideCameraUrl)) {
            return false;
        }
        GlideCameraUrl other = (GlideCameraUrl) o;
        return url == null ? other.url == null : url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
