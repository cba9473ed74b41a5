package com.uzmap.pkg.uzkit.data;

/** Stand-in for the host SDK's UZWidgetInfo: this module only hands it on. **/
public class UZWidgetInfo {
}
