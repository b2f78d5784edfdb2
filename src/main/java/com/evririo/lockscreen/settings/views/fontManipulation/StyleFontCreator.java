/*
 * Resolves a style and a font family into one of the app's fixed Typefaces values. Integer codes
 * go through FontStyle.create and FontName.create, and the family passes through the application's
 * font manager converter. The pair is then looked up in a table built once from the FONT_CREATOR
 * constants, and a pair without a constant fails instead of falling back to another typeface.
 */
package com.evririo.lockscreen.settings.views.fontManipulation;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.Map;

/**
 * Create {@link Typefaces} depending on given params {@link FontStyle} and {@link FontName}
 */
public class StyleFontCreator implements TypefaceCreator{

    private static final String TAG = StyleFontCreator.class.getSimpleName();

    /**
     * Both create calls throw IndexOutOfBoundsException for unknown codes before any lookup; style
     * 1 with font 0 becomes BOOK with Whitney and, if the converter keeps Whitney, returns
     * Typefaces.WhitneyBook.
     */
    @Override
    public Typefaces createTypeface(int fontStyle, int fontName) {
        Logger.d(TAG, "create() - starts");
        FontStyle style = FontStyle.create(fontStyle);
        FontName name = FontName.create(fontName);
        return FONT_CREATOR.from(style, Application.getInstance().getFontManager().convert(name));

    }

    /**
     * Same lookup as createTypeface for callers that already hold the enum values, so no code
     * parsing can fail here.
     */
    public Typefaces createFont(FontName name, FontStyle style) {
        return FONT_CREATOR.from(style, Application.getInstance().getFontManager().convert(name));
    }

    /**
     * Whitney Book is the default pair, but it still goes through the font manager, so a converted
     * family changes the result.
     */
    public static Typefaces createDefault() {
        return new StyleFontCreator().createFont(FontName.Whitney, FontStyle.BOOK);
    }

    /**
     * Contains all possible combinations of {@link Typefaces}
     */
    private enum FONT_CREATOR {
        /**
         * Each constant binds one style and family pair to the typeface its create returns; the
         * table is built only from values(), so a new pair needs a new constant. Whitney has no
         * REGULAR, ITALIC or BOLD_ITALIC constant.
         */
        WhitneyBold(FontStyle.BOLD, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyBold;
            }
        },
        WhitneyBook(FontStyle.BOOK, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyBook;
            }
        },
        WhitneyBookItalic(FontStyle.BOOK_ITALIC, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyBookItalic;
            }
        },
        WhitneyLight(FontStyle.LIGHT, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyLight;
            }
        },
        WhitneyLightItalic(FontStyle.LIGHT_ITALIC, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyLightItalic;
            }
        },
        WhitneyMedium(FontStyle.MEDIUM, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneyMedium;
            }
        },
        WhitneySemibold(FontStyle.SEMI_BOLD, FontName.Whitney) {
            @Override
            protected Typefaces create() {
                return Typefaces.WhitneySemibold;
            }
        },

        /**
         * ProximaNova has no ITALIC, BOOK_ITALIC or BOLD_ITALIC constant, so those requests fail
         * in from.
         */
        ProximaRegular(FontStyle.REGULAR, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaRegular;
            }
        },
        ProximaLight(FontStyle.LIGHT, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaLight;
            }
        },
        ProximaSemiBold(FontStyle.SEMI_BOLD, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaSemiBold;
            }
        },
        ProximaBold(FontStyle.BOLD, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaSemiBold;
            }
        },
        ProximanlightItalic(FontStyle.LIGHT_ITALIC, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaSemiBold;
            }
        },
        ProximaMedium(FontStyle.MEDIUM, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaSemiBold;
            }
        },
        ProximaBook(FontStyle.BOOK, FontName.ProximaNova) {
            @Override
            protected Typefaces create() {
                return Typefaces.ProximaRegular;
            }
        };

        private FontName name;
        private FontStyle style;
        /**
         * Style to family to constant; static initialisers run in source order, so the constants
         * exist before this map and the block below fill it.
         */
        private static final Map<FontStyle, Map<FontName, FONT_CREATOR>> map = new EnumMap<>(FontStyle.class);

        // index every creator by its style and font name
        static {
            // An inner map exists for every style, so for a non-null style only the inner lookup
            // can miss.
            for (FontStyle style: FontStyle.values()) {
                map.put(style, new EnumMap<FontName, FONT_CREATOR>(FontName.class));
            }
            for (FONT_CREATOR ds: FONT_CREATOR.values()) {
                // A second constant with the same pair would overwrite the first here.
                map.get(ds.style).put(ds.name, ds);
            }
        }

        private FONT_CREATOR(FontStyle style, FontName name) {
            this.name = name;
            this.style = style;
        }

        public static Typefaces from(FontStyle fs, FontName fn) {
            // A missing pair, such as REGULAR with Whitney, gives null here, which is logged and
            // then turned into a NullPointerException by checkNotNull.
            FONT_CREATOR ds = map.get(fs).get(fn);
            Logger.d(TAG, "from() - create Font: " + ds);
            Preconditions.checkNotNull(ds);
            return ds.create();
        }

        protected abstract Typefaces create();

    }
}
