package com.zebra.printer.charset;

public final class Windows1257 extends JdkCodePage {

    public Windows1257() {
        super("windows-1257");
    }
}
