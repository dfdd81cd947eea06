// Stand-in for the Weex SDK's container component; the plug-in only hands it on.
package com.taobao.weex.ui.component;

public class WXVContainer {
}
