/*
 * Checks FixTranslator's static mappings against fixed inputs: gateway session numbers to internal
 * sessions, one-letter trading status codes to TradeCondition, and gateway price types to FIX
 * price types.
 */
package kz.peldarix.next.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kz.peldarix.fix.TradeCondition;

/**
 * Mapping of the market data gateway's session numbers, trade statuses and price types.
 */
class FixTranslatorTest {

    @Test
    void sessionNumbersMapToInternalSessions() {
        assertEquals(2, FixTranslator.translateSessionNum(1));
        assertEquals(1, FixTranslator.translateSessionNum(3));
        assertEquals(3, FixTranslator.translateSessionNum(5));
        // Gateway sessions 1 and 4 both give internal session 2, so the mapping is not one-to-one.
        assertEquals(2, FixTranslator.translateSessionNum(4));
    }

    @Test
    void onlyCodeCStopsTrading() {
        assertEquals(TradeCondition.Stopped, FixTranslator.translateTradeStatus("c"));
        assertEquals(TradeCondition.Stopped, FixTranslator.translateTradeStatus("C"));
        assertEquals(TradeCondition.Opened, FixTranslator.translateTradeStatus("O"));
        // Only "c", in either case, gives Stopped; "O" and even an empty code give Opened.
        assertEquals(TradeCondition.Opened, FixTranslator.translateTradeStatus(""));
    }

    @Test
    void priceTypesMapToFixPriceTypes() {
        assertEquals(2, FixTranslator.translatePriceType(1));
        assertEquals(6, FixTranslator.translatePriceType(2));
        // Types 1 and 3 both give 2.
        assertEquals(2, FixTranslator.translatePriceType(3));
    }
}
