/*
 * Behaves exactly like DecodeD14700 but takes an untyped sample queue.
 */
package com.cylalix.audio.driver.core.decode3;

import java.util.LinkedList;

public class DecodeFallback extends DecodeD14700
{
  public DecodeFallback(LinkedList queue, DecodeManager manager)
  {
    super(queue, manager);
  }
}
