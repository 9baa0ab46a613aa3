package kz.peldarix.next.fix;

/**
 * Gives the parser for the gateway the client is connected to.
 */
public class FixParserFactory {

    private static final FixParser TR_PARSER = new FixParserTR();
    private static final FixParser MD_PARSER = new FixParserMD();

    private FixParserFactory() {
    }

    /**
     * @return FixParserMD on a market data connection, otherwise FixParserTR
     */
    public static FixParser getInstance() {
        return QuickFixClient.isMD() ? MD_PARSER : TR_PARSER;
    }
}
