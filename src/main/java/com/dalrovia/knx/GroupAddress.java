/*
 * Holds a group address as two bytes, with main in the top five bits of the high byte, plus a flag
 * choosing the main/middle/sub or main/sub form. The three-level form keeps middle in the low
 * three bits of the high byte and sub in the low byte. The two-level form treats those eleven bits
 * as one sub value.
 */
package com.dalrovia.knx;

public final class GroupAddress extends KnxAddress {
	private final boolean threeLevel;

	@Override
	public int compareTo(Object o) {
		return compareAddress((KnxAddress) o);
	}

	/**
	 * Splits on the first slash and, if present, the second. "1/515" builds a two-level address,
	 * "1/2/3" a three-level one, and text with no slash throws.
	 */
	public static GroupAddress parse(String s) {
		int firstSlash = s.indexOf('/');
		if (firstSlash == -1) {
			throw new KnxException(s);
		}
		int main = parseInteger(s.substring(0, firstSlash));
		int secondSlash = s.indexOf('/', firstSlash + 1);
		GroupAddress ga = null;
		if (secondSlash == -1) {
			int sub = parseInteger(s.substring(firstSlash + 1));
			ga = new GroupAddress(main, sub);
		} else {
			int middle = parseInteger(s.substring(firstSlash + 1, secondSlash));
			int sub = parseInteger(s.substring(secondSlash + 1));
			ga = new GroupAddress(main, middle, sub);
		}
		return ga;
	}

	/**
	 * Reads the high byte and then the low byte. The caller supplies the form, because the bytes
	 * alone do not record it.
	 */
	public static GroupAddress read(PacketReader in, boolean threeLevel) {
		short high = (short) in.readByte();
		short low = (short) in.readByte();
		return new GroupAddress(high, low, threeLevel);
	}

	private GroupAddress(short high, short low, boolean threeLevel) {
		super(high, low);
		this.threeLevel = threeLevel;
	}

	public GroupAddress(int main, int subAddress) {
		// For 1/515, high = 1<<3 | 515>>>8 = 10 and low = 515 & 0xff = 3, which are the same bytes
		// as 1/2/3.
		super((short) (main << 3 | (subAddress >>> 8)), (short) (subAddress & 0xff));
		this.threeLevel = false;
		if (main < 0 || main > 31) {
			throw new KnxException("main");
		}
		if (subAddress < 0 || subAddress > 2047) {
			throw new KnxException("sub11");
		}
	}

	public GroupAddress(int main, int middle, int sub) {
		super((short) (main << 3 | middle), (short) sub);
		this.threeLevel = true;
		if (main < 0 || main > 31) {
			throw new KnxException("main");
		}
		if (middle < 0 || middle > 7) {
			throw new KnxException("middle");
		}
		if (sub < 0 || sub > 255) {
			throw new KnxException("sub8");
		}
	}

	public short getMain() {
		return (short) (high >>> 3);
	}

	public short getMiddle() {
		return (short) (high & 0x7);
	}

	public short getSubLow() {
		return low;
	}

	public short getSubAddress() {
		return (short) ((high & 0x7) << 8 | low);
	}

	@Override
	public String toString() {
		if (threeLevel) {
			return getMain() + "/" + getMiddle() + "/" + getSubLow();
		}
		return getMain() + "/" + getSubAddress();
	}

	public int compareAddress(KnxAddress a) {
		if (!(a instanceof GroupAddress)) {
			return super.compareAddress(a);
		}
		GroupAddress ga = (GroupAddress) a;
		int res;
		// Three-level addresses sort after two-level ones. Within one form, main decides first,
		// then middle (three-level only), then the remaining sub part.
		if (threeLevel && !ga.threeLevel) {
			res = 1;
		} else if (!threeLevel && ga.threeLevel) {
			res = -1;
		} else if (getMain() != ga.getMain()) {
			res = getMain() - ga.getMain();
		} else if (threeLevel && (getMiddle() != ga.getMiddle())) {
			res = getMiddle() - ga.getMiddle();
		} else {
			if (threeLevel) {
				res = getSubLow() - ga.getSubLow();
			} else {
				res = getSubAddress() - ga.getSubAddress();
			}
		}
		return res;
	}
}
