package com.zebra.printer.charset;

public final class Windows1254 extends JdkCodePage {

    public Windows1254() {
        super("windows-1254");
    }
}
