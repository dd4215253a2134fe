package cn.lantetec.au.core;

/**
 * Declares no fields or methods.
 */
public class AuImports {
}
