package com.zebra.printer.charset;

public final class Cp737 extends JdkCodePage {

    public Cp737() {
        super("IBM737");
    }
}
