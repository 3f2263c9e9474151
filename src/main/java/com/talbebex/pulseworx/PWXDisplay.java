package com.talbebex.pulseworx;

/**
 * A display (room) holding other PWX objects. Display ids start at 256, so they never collide
 * with device unit ids 0-255 in findPWXObject and getDisplayObjectList.
 */
public class PWXDisplay extends PWXBase {
	private static int nextDisplayId = 256;

	private PWXBase[] objectList;

	public PWXDisplay(String name, String iconName, PWXBase[] members) {
		super(nextDisplayId++, 0, name, null, iconName, 0, 0, PWX_DISPLAY, "display");
		this.objectList = members;
	}

	public int getCount() {
		return (objectList == null) ? 0 : objectList.length;
	}

	// Object id of the i-th member
	public int getId(int i) {
		return objectList[i].getObjectId();
	}

	public PWXBase[] getObjectList() {
		return objectList;
	}
}
