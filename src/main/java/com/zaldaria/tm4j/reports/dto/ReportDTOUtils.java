/*
 * Shared percentage helper: part times 100 divided by total, rounded half up to two decimals, so
 * total 3 and part 2 give 66.67, and total 0 gives 0.0.
 */
package com.zaldaria.tm4j.reports.dto;

import java.math.BigDecimal;

public class ReportDTOUtils {

    public static Double percentage(Long total, Long part) {
        if (total == 0) {
            return 0D;
        }
        return new BigDecimal(part)
                .multiply(new BigDecimal(100))
                .divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }
}
