// Stand-in for the Weex SDK's component data; the plug-in only hands it on.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
