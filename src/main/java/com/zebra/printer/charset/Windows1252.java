package com.zebra.printer.charset;

public final class Windows1252 extends JdkCodePage {

    public Windows1252() {
        super("windows-1252");
    }
}
