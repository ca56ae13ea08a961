package com.ellefen.util;

class UtilTempBufferBlock
{
  private static String footprint = "Contained By: UtilPagedTempBuffer";

  public byte[] data;             // data
  public long   blockNum;         // the block number
  public boolean blockDirty;      // whether the block has dirty data

  /**
   * Allocate memory for this block
   * @param blockSize number of bytes to allocation in this block
   */
  UtilTempBufferBlock(int blockSize)
  {
    data = new byte[blockSize];
    // A block number of -1 marks a block holding no assigned block; the wrapping constructor uses
    // 0 instead.
    blockNum = -1;
    blockDirty = false;
  }

  /**
   * Wraps an existing byte array as block 0.
   * @param data
   */
  UtilTempBufferBlock(byte[] data){
    this.data = data;
    blockNum = 0;
    blockDirty = false;
  }
  
  /**
   * Reset in case we want to reuse
   */
  void reset()
  {
    // The data bytes are kept, so a reused block still holds its old bytes until they are
    // overwritten.
    blockNum = -1;
    blockDirty = false;
    // keep our contents
  }
}
