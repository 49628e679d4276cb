package com.baidu.hi.logic;

/**
 * The face-to-face group being made on this phone (code entered, members waiting).
 */
public final class FaceToFaceGroupLogic {

    /** The names of the members met, as the wait screen lists them; null outside a face-to-face making. */
    public static volatile String myName;

    private FaceToFaceGroupLogic() {
    }
}
