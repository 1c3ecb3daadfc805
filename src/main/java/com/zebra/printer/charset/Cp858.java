package com.zebra.printer.charset;

public final class Cp858 extends JdkCodePage {

    public Cp858() {
        super("IBM00858");
    }
}
