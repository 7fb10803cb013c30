package com.brirator.aircabdriver.models;

/**
 * Body of QRService.getQRImage; nothing reads its fields.
 */
public class QRResponseModel {
}
