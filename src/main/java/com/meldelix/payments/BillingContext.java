package com.meldelix.payments;

/**
 * Holds the billing service that Unity created last.
 */
public class BillingContext
{

private static BillingServiceBase billingService;

public static void setBillingService (BillingServiceBase service) {
  billingService = service;
}
}
