// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

public enum ProductType { INAPP, SUBS }
