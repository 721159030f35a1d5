// Stand-in for FolioReader's HighLight: only the type the highlight callback names.
package com.folioreader.model;

public interface HighLight {
    enum HighLightAction {
        NEW, DELETE, MODIFY
    }
}
