package com.evririo.lockscreen.settings.views.fontManipulation;

/**
 * An interface to convert a {@link FontName}
 */
public interface FontNameConverter {

    /**
     * Get implementation of {@link FontName} to be used
     *
     * @return converted {@link FontName}
     */
    FontName convert(FontName font);

}
