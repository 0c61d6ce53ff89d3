/*
 * Models the billing connection as a closed set of states: Disconnected, Connecting, Connected,
 * and SkuDetailsLoaded, which also carries the product details. The private constructor keeps
 * every subclass inside this class.
 */
package com.alrefen.shared.image;

import com.android.billingclient.api.SkuDetails;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BillingState {
	
	private BillingState() {
	}
	
	// Constructor the subclasses go through, with an unused marker argument.
	public BillingState(DefaultConstructorMarker marker) {
		this();
	}
	
	/**
	 * Connected, Disconnected and Connecting are singletons, so BillingHelper compares against
	 * their instance fields; only SkuDetailsLoaded is created anew for each details response.
	 */
	public static final class Connected extends BillingState {
		public static final Connected instance = new Connected();
		
		private Connected() {
			super((DefaultConstructorMarker) null);
		}
	}
	
	public static final class SkuDetailsLoaded extends BillingState {
		private final SkuDetails skuDetails;
		
		public SkuDetailsLoaded(SkuDetails skuDetails) {
			super(null);
			Intrinsics.checkParameterIsNotNull(skuDetails, "skuDetails");
			this.skuDetails = skuDetails;
		}
		
		public final SkuDetails getSkuDetails() {
			return this.skuDetails;
		}
	}
	
	public static final class Disconnected extends BillingState {
		public static final Disconnected instance = new Disconnected();
		
		private Disconnected() {
			super((DefaultConstructorMarker) null);
		}
	}
	
	public static final class Connecting extends BillingState {
		public static final Connecting instance = new Connecting();
		
		private Connecting() {
			super((DefaultConstructorMarker) null);
		}
	}
}
