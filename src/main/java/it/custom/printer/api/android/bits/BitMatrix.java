package it.custom.printer.api.android.bits;

/**
 * Class implementing a matrix of Bits
 */
public class BitMatrix {

    public BitRow[] rows = null;
    public int width = 0;
    public int height = 0;

    /**
     * Constructor. Creates a matrix with the specified width and height.
     *
     * @param originalWidth  width, in bits, of the matrix
     * @param originalHeight height, in pixels, of the matrix
     */
    public BitMatrix(int originalWidth, int originalHeight) {
        width = originalWidth;
        height = originalHeight;
        // Rows must be created before allocateRows runs, since it fills this array; a negative
        // height throws here.
        rows = new BitRow[height];
        allocateRows();
    }

    /**
     * Initializes the rows of the matrix as bit vectors of the correct length (the one corresponding to the specified width).
     */
    void allocateRows() {
        int length;
        // Row length is the width in bits rounded up to whole bytes, e.g. width 20 gives 20/8 = 2
        // plus 1 for the 4 leftover bits, so 3.
        length = width / 8;
        if ((width % 8) != 0)
            length++;
        for (int index = 0; index < height; index++)
            rows[index] = new BitRow(length);
    }

    /**
     * Clears every row of the matrix, passing the specified amount to each row.
     *
     * @param clearHeight amount passed to each row's clear; nothing happens if not positive
     */
    public void clearRows(int clearHeight) {
        if (clearHeight <= 0)
            return;
        for (int index = 0; index < height; index++)
            rows[index].clear(clearHeight);
    }

    /**
     * Sets the specified bit in the matrix.
     *
     * @param x     x coordinate of the bit to set
     * @param y     y coordinate of the bit to set
     * @param value value of the bit to set
     */
    void setBit(int x, int y, int value) {
        // Indexes the row's bits array directly by x and y, so out-of-range coordinates throw
        // instead of being ignored.
        rows[y].bits[x] = value;
        // Only nonzero values update lastSetBit; clearing a bit leaves it pointing at the earlier
        // position.
        if (value != 0)
            rows[y].lastSetBit = x;
    }

    /**
     * Returns the array of bits of the specified row in the bit matrix.
     *
     * @param row row to retrieve (0.... n)
     * @return the bit array of the row
     */
    int[] getRow(int row) {
        return rows[row].bits;
    }
}
