// Stand-in for the credential manager and its Play services provider (served by no registry here).
package results;

public enum ErrorCode { AUTHORIZE_FAILURE }
