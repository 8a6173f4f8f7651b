/*
 * Converts a 28-byte block of network settings to and from public fields: six 4-byte addresses, a
 * 2-byte port read and written through CTab, then the Switch and temp bytes. set clears the fields
 * and reads the block at an offset; get writes the fields back at an offset in the same order.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class NET_PARA {
	 public byte[] IPAddress = new byte[4];
	 public byte[] GateWayAddress= new byte[4];
	 public byte[] MaskAddress= new byte[4] ;
	 public byte[] DNSAddress1= new byte[4] ;
	 public byte[] DNSAddress2= new byte[4] ;
	 public byte[] HostIPAddress= new byte[4] ;
	 public short Port =0;
	 public byte Switch = 0;
	 public byte temp = 0;
	 
	 /**
	  * 6 addresses * 4 bytes + 2 port bytes + 2 single bytes = 28.
	  */
	 public static final int size = 28;
	 
	 /**
	  * Returns false only for a null array or a negative offset; the array must hold offset + 28
	  * bytes, or arraycopy or the indexing throws after clr has already run.
	  */
	 public boolean set(byte[] array,int offset){
		 if(null == array || offset < 0) return false;
		 clr();
		 int index = offset;
		 System.arraycopy(array, index, IPAddress, 0, 4);
		 index += 4;
		 System.arraycopy(array, index, GateWayAddress, 0, 4);
		 index += 4;
		 System.arraycopy(array, index, MaskAddress, 0, 4);
		 index += 4;
		 System.arraycopy(array, index, DNSAddress1, 0, 4);
		 index += 4;
		 System.arraycopy(array, index, DNSAddress2, 0, 4);
		 index += 4;
		 System.arraycopy(array, index, HostIPAddress, 0, 4);
		 index += 4;
		 Port = CTab.BinToShort(array, index);
		 index += 2;
		 Switch = array[index++];
		 temp = array[index++];
		 return true;
	 }
	 /**
	  * Writes into the caller's array without clearing it, touching exactly bytes offset to offset
	  * + 27; the same length rule and false cases as set apply.
	  */
	 public boolean get(byte[] array, int offset){
		 if(null == array || offset < 0)return false;
		 int index = offset;
		 System.arraycopy(IPAddress, 0, array, index, 4);
		 index += 4;
		 System.arraycopy(GateWayAddress, 0, array, index, 4);
		 index += 4;
		 System.arraycopy(MaskAddress, 0, array, index, 4);
		 index += 4;
		 System.arraycopy(DNSAddress1, 0, array, index, 4);
		 index += 4;
		 System.arraycopy(DNSAddress2, 0, array, index, 4);
		 index += 4;
		 System.arraycopy(HostIPAddress, 0, array, index, 4);
		 index += 4;
		 CTab.ShortToBin(array, index, Port);
		 index += 2;
		 array[index++] = Switch;
		 array[index++] = temp;
		 return true;
	 }
	 public void clr(){
		CTab.ClrBytes(this.IPAddress, this.IPAddress.length);
		CTab.ClrBytes(this.GateWayAddress, this.GateWayAddress.length);
		CTab.ClrBytes(this.MaskAddress, this.MaskAddress.length);
		CTab.ClrBytes(this.DNSAddress1, this.DNSAddress1.length);
		CTab.ClrBytes(this.DNSAddress2, this.DNSAddress2.length);
		CTab.ClrBytes(this.HostIPAddress, this.HostIPAddress.length);
		this.Port = 0;
		this.Switch = 0;
		this.temp = 0;
	 }
}
