package com.jt.iwala.data.model_new;

import java.io.Serializable;

/**
 * One offer of the exchange list (the exchange mode of the top-up screen, which shows none yet).
 */
public class ExchangeEntity implements Serializable {
}
