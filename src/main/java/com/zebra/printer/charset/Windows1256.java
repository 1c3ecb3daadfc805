package com.zebra.printer.charset;

public final class Windows1256 extends JdkCodePage {

    public Windows1256() {
        super("windows-1256");
    }
}
