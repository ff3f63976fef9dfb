// Stand-in for the Umeng update SDK: the listener that hears which button of the update dialog
// was pressed (5 update, 6 cancel).
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int status);
}
