package com.zebra.printer.charset;

public final class Windows1255 extends JdkCodePage {

    public Windows1255() {
        super("windows-1255");
    }
}
