package io.dcloud.uni_modules.fenbetorOstools;

public final class R {

    private R() {

    }
}
