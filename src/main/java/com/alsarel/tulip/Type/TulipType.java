/*
 * Empty marker interface shared by the data classes here; declares no members.
 */
package com.alsarel.tulip.Type;

public interface TulipType
{

}
