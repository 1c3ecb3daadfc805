package com.zebra.printer.charset;

public final class Cp857 extends JdkCodePage {

    public Cp857() {
        super("IBM857");
    }
}
