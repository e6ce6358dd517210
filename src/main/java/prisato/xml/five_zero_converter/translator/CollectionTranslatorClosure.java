/*
 * Holds one CollectionTranslator, given at construction and never reassigned.
 */
package prisato.xml.five_zero_converter.translator;

final class CollectionTranslatorClosure
{

    private final CollectionTranslator translator;

    public CollectionTranslatorClosure(CollectionTranslator translator)
    {
        super();
        this.translator = translator;
    }
}
