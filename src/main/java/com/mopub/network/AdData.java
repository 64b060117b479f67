package com.mopub.network;

/**
 * What the flow controller keeps of a loaded ad unit: the network that filled it, its CPM and its
 * class name ("" for mopub and backfill).
 */
class AdData
{
   String Network;
   float Cpm;
   String ClassName;

   AdData(String network, float cpm, String className)
   {
      Network = network;
      Cpm = cpm;
      ClassName = className;
   }
}
