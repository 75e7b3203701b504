/*
 * Groups objects into a named room with an id of its own; the count, ids and list all read the
 * array given at construction.
 */
package com.talbebex.pulseworx;

/**
 * A room: a named display that lists the objects in it. Its object id is above 255, so a device
 * id reported by the gateway never finds a room.
 */
public class PWXDisplay extends PWXBase {

	/**
	 * Shared by all rooms and never reset: the first room gets 256, the next 257.
	 */
	private static int nextDisplayId = 256;

	private PWXBase[] objects;

	public PWXDisplay(String name, String iconName, PWXBase[] objects) {
		super(nextDisplayId++, 0, name, null, iconName, 0, 0, PWXBase.PWX_DISPLAY, "folder");
		this.objects = objects;
	}

	public int getCount() {
		return objects.length;
	}

	/**
	 * The object id of the i-th object in the room.
	 */
	public int getId(int i) {
		return objects[i].getObjectId();
	}

	public PWXBase[] getObjectList() {
		return objects;
	}
}
