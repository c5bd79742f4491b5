package com.zenrovik.coupon;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int coupon_close_white = 2131230945;

    private drawable() {
    }
  }
}
