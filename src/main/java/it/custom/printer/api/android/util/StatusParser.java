/*
 * Turns a printer status reply of up to eight bytes into public boolean flags, one per tested bit,
 * named by 1-based byte and bit; for example, status4Bit7 is bit 7 of the fourth byte. parse first
 * checks the low four bits of the first byte against the reply length and throws error code 4 if
 * neither allowed value matches, before any flag is touched. It then reads the second byte and,
 * through nested length checks, each later byte up to the eighth; bytes past the eighth are
 * ignored. parse only ever sets flags to true, so a reused instance keeps flags from earlier
 * replies.
 */
package it.custom.printer.api.android.util;

import it.custom.printer.api.android.CustomException;

public class StatusParser {
    /**
     * Bits 0 to 6 of the second byte, read whenever the length check passes; bit 7 of that byte is
     * not tested.
     */
    public boolean status2Bit0 = false;
    public boolean status2Bit1 = false;
    public boolean status2Bit2 = false;
    public boolean status2Bit3 = false;
    public boolean status2Bit4 = false;
    public boolean status2Bit5 = false;
    public boolean status2Bit6 = false;
    /**
     * Bits 0 to 5 of the third byte, read only when length is at least 3. Bit 6 sets
     * highResolution and bit 7 is not tested.
     */
    public boolean status3Bit0 = false;
    public boolean status3Bit1 = false;
    public boolean status3Bit2 = false;
    public boolean status3Bit3 = false;
    public boolean status3Bit4 = false;
    public boolean status3Bit5 = false;
    /**
     * All eight bits of the fourth byte, read when length is at least 4.
     */
    public boolean status4Bit0 = false;
    public boolean status4Bit1 = false;
    public boolean status4Bit2 = false;
    public boolean status4Bit3 = false;
    public boolean status4Bit4 = false;
    public boolean status4Bit5 = false;
    public boolean status4Bit6 = false;
    public boolean status4Bit7 = false;
    /**
     * Bits 0 to 5 of the fifth byte, read for length 5 or more; bits 6 and 7 are not tested.
     */
    public boolean status5Bit0 = false;
    public boolean status5Bit1 = false;
    public boolean status5Bit2 = false;
    public boolean status5Bit3 = false;
    public boolean status5Bit4 = false;
    public boolean status5Bit5 = false;
    /**
     * All eight bits of the sixth byte, read for length 6 or more.
     */
    public boolean status6Bit0 = false;
    public boolean status6Bit1 = false;
    public boolean status6Bit2 = false;
    public boolean status6Bit3 = false;
    public boolean status6Bit4 = false;
    public boolean status6Bit5 = false;
    public boolean status6Bit6 = false;
    public boolean status6Bit7 = false;
    /**
     * All eight bits of the seventh byte, read for length 7 or more and tested with the long masks
     * declared in parse.
     */
    public boolean status7Bit0 = false;
    public boolean status7Bit1 = false;
    public boolean status7Bit2 = false;
    public boolean status7Bit3 = false;
    public boolean status7Bit4 = false;
    public boolean status7Bit5 = false;
    public boolean status7Bit6 = false;
    public boolean status7Bit7 = false;
    /**
     * Bits 0 to 3 of the eighth byte, read for length 8 or more. The upper four bits and any
     * further bytes are not read.
     */
    public boolean status8Bit0 = false;
    public boolean status8Bit1 = false;
    public boolean status8Bit2 = false;
    public boolean status8Bit3 = false;
    /** A 300 dpi head: bit 6 of the third byte. */
    public boolean highResolution = false;

    // The low nibble of the first byte must match the reply length (or length - 1)
    public void parse(byte[] data, int length) throws CustomException {
        // These long masks are used only on the seventh byte. An int ANDed with a long widens to
        // long, so the tests give the same results as the int literals used for the other bytes.
        long bit0Mask = 1;
        long bit1Mask = 2;
        long bit2Mask = 4;
        long bit3Mask = 8;
        long bit4Mask = 16;
        long bit5Mask = 32;
        long bit6Mask = 64;
        long bit7Mask = 128;
        // data must hold at least length bytes, because every index below length is copied, and
        // length must be at least 1 for the first byte to exist.
        int[] dataUnsigned = new int[length];
        // The loop reuses the parameter length as its counter and ends with it equal to
        // dataUnsigned.length, which is the value passed in. So the checks below still see the
        // reply length.
        for (length = 0; length < dataUnsigned.length; length++) {
            dataUnsigned[length] = ByteUtils.toUnsigned(data[length]);
        }
        // The low nibble (0 to 15) may equal length or length minus 1. For example, length 5 with
        // a first byte of 20 gives 20 & 15 = 4 = 5 - 1 and passes, while a first byte of 35 gives
        // 3 and throws code 4. Since the nibble cannot exceed 15, a length above 16 never passes.
        if ((dataUnsigned[0] & 15) == length || (dataUnsigned[0] & 15) == length - 1) {
            // The second byte is read with no length test of its own, so a reply that passes the
            // check must be at least 2 bytes long.
            if ((dataUnsigned[1] & 1) != 0) {
                this.status2Bit0 = true;
            }
            if ((dataUnsigned[1] & 2) != 0) {
                this.status2Bit1 = true;
            }
            if ((dataUnsigned[1] & 4) != 0) {
                this.status2Bit2 = true;
            }
            if ((dataUnsigned[1] & 8) != 0) {
                this.status2Bit3 = true;
            }
            if ((dataUnsigned[1] & 16) != 0) {
                this.status2Bit4 = true;
            }
            if ((dataUnsigned[1] & 32) != 0) {
                this.status2Bit5 = true;
            }
            if ((dataUnsigned[1] & 64) != 0) {
                this.status2Bit6 = true;
            }
            // Each further byte sits inside a deeper length test. So a length of 5 reads bytes two
            // to five and leaves the flags of bytes six to eight as they were.
            if (length >= 3) {
                // Third byte: bits 0 to 5, and bit 6 for the head's resolution.
                if ((dataUnsigned[2] & 1) != 0) {
                    this.status3Bit0 = true;
                }
                if ((dataUnsigned[2] & 2) != 0) {
                    this.status3Bit1 = true;
                }
                if ((dataUnsigned[2] & 4) != 0) {
                    this.status3Bit2 = true;
                }
                if ((dataUnsigned[2] & 8) != 0) {
                    this.status3Bit3 = true;
                }
                if ((dataUnsigned[2] & 16) != 0) {
                    this.status3Bit4 = true;
                }
                if ((dataUnsigned[2] & 32) != 0) {
                    this.status3Bit5 = true;
                }
                if ((dataUnsigned[2] & 64) != 0) {
                    // The flag is set but never cleared, so a reply without this bit leaves an
                    // earlier true in place.
                    this.highResolution = true;
                }
                if (length >= 4) {
                    if ((dataUnsigned[3] & 1) != 0) {
                        this.status4Bit0 = true;
                    }
                    if ((dataUnsigned[3] & 2) != 0) {
                        this.status4Bit1 = true;
                    }
                    if ((dataUnsigned[3] & 4) != 0) {
                        this.status4Bit2 = true;
                    }
                    if ((dataUnsigned[3] & 8) != 0) {
                        this.status4Bit3 = true;
                    }
                    if ((dataUnsigned[3] & 16) != 0) {
                        this.status4Bit4 = true;
                    }
                    if ((dataUnsigned[3] & 32) != 0) {
                        this.status4Bit5 = true;
                    }
                    if ((dataUnsigned[3] & 64) != 0) {
                        this.status4Bit6 = true;
                    }
                    if ((dataUnsigned[3] & 128) != 0) {
                        this.status4Bit7 = true;
                    }
                    if (length >= 5) {
                        if ((dataUnsigned[4] & 1) != 0) {
                            this.status5Bit0 = true;
                        }
                        if ((dataUnsigned[4] & 2) != 0) {
                            this.status5Bit1 = true;
                        }
                        if ((dataUnsigned[4] & 4) != 0) {
                            this.status5Bit2 = true;
                        }
                        if ((dataUnsigned[4] & 8) != 0) {
                            this.status5Bit3 = true;
                        }
                        if ((dataUnsigned[4] & 16) != 0) {
                            this.status5Bit4 = true;
                        }
                        if ((dataUnsigned[4] & 32) != 0) {
                            this.status5Bit5 = true;
                        }
                        if (length >= 6) {
                            if ((dataUnsigned[5] & 1) != 0) {
                                this.status6Bit0 = true;
                            }
                            if ((dataUnsigned[5] & 2) != 0) {
                                this.status6Bit1 = true;
                            }
                            if ((dataUnsigned[5] & 4) != 0) {
                                this.status6Bit2 = true;
                            }
                            if ((dataUnsigned[5] & 8) != 0) {
                                this.status6Bit3 = true;
                            }
                            if ((dataUnsigned[5] & 16) != 0) {
                                this.status6Bit4 = true;
                            }
                            if ((dataUnsigned[5] & 32) != 0) {
                                this.status6Bit5 = true;
                            }
                            if ((dataUnsigned[5] & 64) != 0) {
                                this.status6Bit6 = true;
                            }
                            if ((dataUnsigned[5] & 128) != 0) {
                                this.status6Bit7 = true;
                            }
                            if (length >= 7) {
                                if ((dataUnsigned[6] & bit0Mask) != 0) {
                                    this.status7Bit0 = true;
                                }
                                if ((dataUnsigned[6] & bit1Mask) != 0) {
                                    this.status7Bit1 = true;
                                }
                                if ((dataUnsigned[6] & bit2Mask) != 0) {
                                    this.status7Bit2 = true;
                                }
                                if ((dataUnsigned[6] & bit3Mask) != 0) {
                                    this.status7Bit3 = true;
                                }
                                if ((dataUnsigned[6] & bit4Mask) != 0) {
                                    this.status7Bit4 = true;
                                }
                                if ((dataUnsigned[6] & bit5Mask) != 0) {
                                    this.status7Bit5 = true;
                                }
                                if ((dataUnsigned[6] & bit6Mask) != 0) {
                                    this.status7Bit6 = true;
                                }
                                if ((dataUnsigned[6] & bit7Mask) != 0) {
                                    this.status7Bit7 = true;
                                }
                                // The eighth byte is the last one read. With length 12 and a
                                // nibble of 11 or 12, the check passes but bytes nine to twelve
                                // are skipped.
                                if (length >= 8) {
                                    if ((dataUnsigned[7] & 1) != 0) {
                                        this.status8Bit0 = true;
                                    }
                                    if ((dataUnsigned[7] & 2) != 0) {
                                        this.status8Bit1 = true;
                                    }
                                    if ((dataUnsigned[7] & 4) != 0) {
                                        this.status8Bit2 = true;
                                    }
                                    if ((dataUnsigned[7] & 8) != 0) {
                                        this.status8Bit3 = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Thrown before any flag changes, so after a length mismatch the object keeps whatever
            // it held.
            throw new CustomException(4L);
        }
    }
}
