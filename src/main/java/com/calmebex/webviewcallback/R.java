package com.calmebex.webviewcallback;

public final class R {
    private R() {
    }
}
