package io.r3al.ytkaraoke.blelink;

public final class R {
    private R() {
    }
}
