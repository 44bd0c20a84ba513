package com.renvebex.selfiedv.util;

/**
 * Constants only: implementing classes must not have to add methods.
 */
public interface IAction {

}
