package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's ProductDataResponse; the tree never asks for product data. */
public class ProductDataResponse {
}
