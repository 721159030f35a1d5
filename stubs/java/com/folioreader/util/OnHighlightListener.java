// Stand-in for FolioReader's highlight callback (the stand-in reader makes no highlights).
package com.folioreader.util;

import com.folioreader.model.HighLight;

public interface OnHighlightListener {
    void onHighlight(HighLight highlight, HighLight.HighLightAction type);
}
