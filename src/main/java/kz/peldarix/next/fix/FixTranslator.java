package kz.peldarix.next.fix;

import kz.peldarix.fix.TradeCondition;

public class FixTranslator {

    /**
     * Maps the trading session number from the feed to the internal session id.
     */
    public static int translateSessionNum(int tsSessionNum ){
        int trdSessionId;
        // Only 1, 3 and 5 are mapped explicitly. Any other number, such as 2 or 4, falls back to
        // 2, the same result as 1.
        switch (tsSessionNum) {
            case 1:
                trdSessionId = 2;
                break;
            case 3:
                trdSessionId = 1;
                break;
            case 5:
                trdSessionId = 3;
                break;
            default:
                trdSessionId = 2;
                break;
        }
        return trdSessionId;
    }


    /**
     * @param status Trade Status
     * @return Stopped for "c" or "C", otherwise Opened
     */
    public static TradeCondition translateTradeStatus(String status) {
        TradeCondition trdCondition;
        // Only an exact "c" or "C" means Stopped. Any other string, including an empty one, gives
        // Opened, and a null status throws.
        if (status.equals("c") || status.equals("C")) {
            trdCondition = TradeCondition.Stopped;
        } else {
            trdCondition = TradeCondition.Opened;
        }
        return trdCondition;
    }

    /**
     * @param tsPriceType price type
     * @return type of price
     */
    public static int translatePriceType(int tsPriceType) {
        int priceType;
        // Only 1 and 2 are mapped explicitly. Any other value falls back to 2, the same result as
        // 1.
        switch (tsPriceType) {
            case 1:
                priceType = 2;
                break;
            case 2:
                priceType = 6;
                break;
            default:
                priceType = 2;
                break;
        }

        return priceType;
    }


}
