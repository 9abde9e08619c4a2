/*
 * Image display modes, each pairing a display label with a CSS key; getByDescription maps a label
 * back to its mode.
 */
package wfr.com;

public enum ImageType {

    STRETCH("Estender", "stretch"), NO_REPEAT("Centralizado", "no-repeat"), REPEAT("Repetir", "repeat"), REPEAT_X("Repetir na Horizontal", "repeat-x"), REPEAT_Y("Repetir na Vertical", "repeat-y");

    private String value;
    private String cssKey;

    ImageType(String value, String cssKey) {

        this.value = value;
        this.cssKey = cssKey;

    }

    public String getValue() {

        return value;

    }

    public String getCssKey() {

        return cssKey;

    }

    /**
     * Compares the label case-insensitively with each constant in declaration order, and the first
     * match wins. An empty string, or a label matching none, yields STRETCH. The value must not be
     * null, since equals is called on it.
     */
    public static ImageType getByDescription(String value) {

        ImageType type = null;

        if (!value.equals("")) {

            ImageType[] values = ImageType.values();

            for (int i = 0; i < values.length; i++) {

                ImageType _type = values[i];

                if (value.equalsIgnoreCase(_type.getValue())) {

                    type = _type;
                    break;

                }

            }

        }
        
        //Se não foi encontrada no Enum, usar a variável estender como padrão.

        if (type == null) {

            type = ImageType.STRETCH;

        }

        return type;

    }

}
