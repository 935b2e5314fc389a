package com.zenvora.market2.adapter;

/**
 * Reports a looping adapter's real item count and maps padded positions to real ones.
 */
public interface ILoopAdapter {
    int getRealCount();
    int getRealPosition(int position);
}
