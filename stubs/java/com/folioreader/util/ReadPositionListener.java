// Stand-in for FolioReader's read position callback.
package com.folioreader.util;

import com.folioreader.model.ReadPosition;

public interface ReadPositionListener {
    void saveReadPosition(ReadPosition readPosition);
}
