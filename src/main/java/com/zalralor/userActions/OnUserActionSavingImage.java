package com.zalralor.userActions;

/**
 * Registered with UtilityBar for image saving. UtilityBar never calls it back, so it declares no
 * methods.
 */
public interface OnUserActionSavingImage 
{
}
