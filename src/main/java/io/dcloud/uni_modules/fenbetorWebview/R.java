package io.dcloud.uni_modules.fenbetorWebview;

public final class R {

    private R() {

    }
}
