package io.fenbetor.dictlib;

public final class R {

    private R() {

    }
}
