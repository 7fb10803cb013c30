/*
 * Weekly payment period holding an id, a numeric status, start and end date strings and a profit
 * amount. getStatus and getColor each translate the same status code, 0 to 3, into a Spanish label
 * and a DeliverApplication color, so the two switches must change together. Any other code reads
 * as "Calculando.." in DANGER_COLOR.
 */
package com.brirator.aircabdriver.models;

import com.brirator.aircabdriver.DeliverApplication;

public class WeeksPay {
    private String id;
    /**
     * Per the getStatus labels, 0 is an open period, 1 is pending payment, 2 is paid and 3 is
     * overdue; setStatus does not check the range.
     */
    private int status;
    private String dates_init;
    private String dates_last;
    /**
     * There is no setter, so only the full constructor sets profit.
     */
    private float profit;

    /**
     * Leaves the strings null and profit at 0; status 0 reads as an open period.
     */
    public WeeksPay() {
    }

    public WeeksPay(String id, int status, String dates_init, String dates_last, float profit) {
        this.id = id;
        this.status = status;
        this.dates_init = dates_init;
        this.dates_last = dates_last;
        this.profit = profit;

    }

    public float getProfit() {
        return profit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * For example, status 1 gives "Pendiente por Pagar", and status 7 falls through to the default
     * "Calculando..".
     */
    public String getStatus() {
        String result = "Calculando..";
        switch (status) {
            case 0:
                result = "Periodo Abierto";
                break;
            case 1:
                result = "Pendiente por Pagar";
                break;
            case 2:
                result = "Pagado";
                break;
            case 3:
                result = "Vencido";
                break;
            default:
                result = "Calculando..";
        }
        return result;
    }

    public int getColor() {
        int color = DeliverApplication.DANGER_COLOR;
        switch (status) {
            case 0:
                color = DeliverApplication.ACTIVE_COLOR;
                break;
            case 1:
                color = DeliverApplication.CAUTION_COLOR;
                break;
            case 2:
                color = DeliverApplication.HEALTH_COLOR;
                break;
            case 3:
                color = DeliverApplication.DANGER_COLOR;
                break;
            default:
                color = DeliverApplication.DANGER_COLOR;
        }
        return color;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDates_init() {
        return dates_init;
    }

    public void setDates_init(String dates_init) {
        this.dates_init = dates_init;
    }

    public String getDates_last() {
        return dates_last;
    }

    public void setDates_last(String dates_last) {
        this.dates_last = dates_last;
    }
}
