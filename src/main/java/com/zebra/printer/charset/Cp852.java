package com.zebra.printer.charset;

public final class Cp852 extends JdkCodePage {

    public Cp852() {
        super("IBM852");
    }
}
