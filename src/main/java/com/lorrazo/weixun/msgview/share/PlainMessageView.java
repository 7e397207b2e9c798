/*
 * Adds nothing to MsgViewPlugin, so all of its behaviour is inherited.
 */
package com.lorrazo.weixun.msgview.share;

import com.lorrazo.weixun.msgview.MsgViewPlugin;

public class PlainMessageView extends MsgViewPlugin {

}
