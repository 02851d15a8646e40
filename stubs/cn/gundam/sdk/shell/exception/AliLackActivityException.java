// Stand-in for the UC game SDK: a call was given no activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
