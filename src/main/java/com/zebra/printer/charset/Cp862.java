package com.zebra.printer.charset;

public final class Cp862 extends JdkCodePage {

    public Cp862() {
        super("IBM862");
    }
}
