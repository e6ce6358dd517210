/*
 * Writes a Character as its one-character text and rebuilds it, rejecting any text that is not
 * exactly one character long.
 */
package prisato.xml.five_zero_converter.translator;

import prisato.ErrorMessages;

class CharacterTranslator extends AbstractTranslator
{
    CharacterTranslator() { }

    public Object stringToObject(String xmlValue) {
        // Empty text, or text such as "ab", fails here with IllegalArgumentException.
        if (xmlValue.length() != 1) {
            throw new IllegalArgumentException(ErrorMessages.makeCharacterCannotBeString(xmlValue));
        }
        return new Character(xmlValue.charAt(0));
    }
}
