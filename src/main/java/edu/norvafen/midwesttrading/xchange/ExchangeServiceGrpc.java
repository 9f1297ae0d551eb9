/*
 * Defines the gRPC client and server bindings for an exchange service with six calls: registering
 * a competitor, waiting for a case start, a server stream of exchange updates, and placing,
 * modifying and canceling orders. Each call has a cached MethodDescriptor, built on first use,
 * that fixes its full name, call type and protobuf marshallers. The client stubs and the server
 * binding both fetch descriptors through these getters, so a change to one entry affects both
 * sides at once. Clients get async, blocking or future stubs over a Channel. Servers subclass
 * ExchangeServiceImplBase, and bindService routes each incoming call by integer method id through
 * MethodHandlers to the overridden handler. The per-method descriptor caches and the service
 * descriptor cache share one class-wide lock.
 */
package edu.norvafen.midwesttrading.xchange;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

import io.grpc.MethodDescriptor;
import io.grpc.protobuf.ProtoUtils;

/**
 * Holds only static members and nested types; the private constructor keeps it from being
 * instantiated, so everything is reached through the static getters and stub factories.
 */
public final class ExchangeServiceGrpc {

  private ExchangeServiceGrpc() {}

  /**
   * Must match the package-qualified service name in the proto. Every full method name below is
   * this string plus "/" plus the method, e.g.
   * "edu.norvafen.midwesttrading.xchange.ExchangeService/PlaceOrder".
   */
  public static final String SERVICE_NAME = "edu.norvafen.midwesttrading.xchange.ExchangeService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<CompRegistryProtos.RegisterCompetitorRequest,
      CompRegistryProtos.RegisterCompetitorResponse> getRegisterCompetitorMethod;

  /**
   * The annotation repeats the full name, message types and call type for tools that scan
   * annotations; these values must stay equal to what the builder below sets, or the two
   * descriptions of the method disagree.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RegisterCompetitor",
      requestType = CompRegistryProtos.RegisterCompetitorRequest.class,
      responseType = CompRegistryProtos.RegisterCompetitorResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<CompRegistryProtos.RegisterCompetitorRequest,
      CompRegistryProtos.RegisterCompetitorResponse> getRegisterCompetitorMethod() {
    // The volatile field is read once into this local, so after the first call the fast path costs
    // a single volatile read and returns exactly the instance it checked.
    MethodDescriptor<CompRegistryProtos.RegisterCompetitorRequest, CompRegistryProtos.RegisterCompetitorResponse> getRegisterCompetitorMethod;
    if ((getRegisterCompetitorMethod = ExchangeServiceGrpc.getRegisterCompetitorMethod) == null) {
      // Only callers that saw null get here. Every descriptor getter and getServiceDescriptor lock
      // the same class object, and Java monitors are reentrant, so getServiceDescriptor can call
      // these getters while it already holds the lock.
      synchronized (ExchangeServiceGrpc.class) {
        // The second check under the lock lets a thread that waited on the lock reuse the
        // descriptor another thread just built, so all callers share one instance.
        if ((getRegisterCompetitorMethod = ExchangeServiceGrpc.getRegisterCompetitorMethod) == null) {
          // The volatile field is assigned only after build() returns, so no thread sees a
          // half-built descriptor. generateFullMethodName joins the parts with '/', giving
          // SERVICE_NAME + "/RegisterCompetitor". The marshallers serialize and parse with the
          // default instances of the two message types, and the supplier looks the method up by
          // the plain name, which must match the service's method name exactly.
          ExchangeServiceGrpc.getRegisterCompetitorMethod = getRegisterCompetitorMethod =
              MethodDescriptor.<CompRegistryProtos.RegisterCompetitorRequest, CompRegistryProtos.RegisterCompetitorResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "RegisterCompetitor"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  CompRegistryProtos.RegisterCompetitorRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  CompRegistryProtos.RegisterCompetitorResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("RegisterCompetitor"))
                  .build();
          }
        }
     }
     return getRegisterCompetitorMethod;
  }

  private static volatile MethodDescriptor<DataFeedProtos.StreamExchangeUpdatesRequest,
      DataFeedProtos.ExchangeUpdate> getStreamExchangeUpdatesMethod;

  /**
   * Server streaming: one StreamExchangeUpdatesRequest opens the call, and the server may send any
   * number of ExchangeUpdate messages until it completes or fails the call.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StreamExchangeUpdates",
      requestType = DataFeedProtos.StreamExchangeUpdatesRequest.class,
      responseType = DataFeedProtos.ExchangeUpdate.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static MethodDescriptor<DataFeedProtos.StreamExchangeUpdatesRequest,
      DataFeedProtos.ExchangeUpdate> getStreamExchangeUpdatesMethod() {
    MethodDescriptor<DataFeedProtos.StreamExchangeUpdatesRequest, DataFeedProtos.ExchangeUpdate> getStreamExchangeUpdatesMethod;
    if ((getStreamExchangeUpdatesMethod = ExchangeServiceGrpc.getStreamExchangeUpdatesMethod) == null) {
      synchronized (ExchangeServiceGrpc.class) {
        if ((getStreamExchangeUpdatesMethod = ExchangeServiceGrpc.getStreamExchangeUpdatesMethod) == null) {
          // This uses the same double-checked build as the registration getter. Only the call type
          // differs: SERVER_STREAMING is what lets the client helpers accept many responses to one
          // request.
          ExchangeServiceGrpc.getStreamExchangeUpdatesMethod = getStreamExchangeUpdatesMethod =
              MethodDescriptor.<DataFeedProtos.StreamExchangeUpdatesRequest, DataFeedProtos.ExchangeUpdate>newBuilder()
              .setType(MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "StreamExchangeUpdates"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  DataFeedProtos.StreamExchangeUpdatesRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  DataFeedProtos.ExchangeUpdate.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("StreamExchangeUpdates"))
                  .build();
          }
        }
     }
     return getStreamExchangeUpdatesMethod;
  }

  private static volatile MethodDescriptor<CompRegistryProtos.AwaitCaseStartRequest,
      CompRegistryProtos.AwaitCaseStartResponse> getAwaitCaseStartMethod;

  /**
   * Unary like registration: exactly one request and at most one response. The call completes only
   * when the server handler answers.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AwaitCaseStart",
      requestType = CompRegistryProtos.AwaitCaseStartRequest.class,
      responseType = CompRegistryProtos.AwaitCaseStartResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<CompRegistryProtos.AwaitCaseStartRequest,
      CompRegistryProtos.AwaitCaseStartResponse> getAwaitCaseStartMethod() {
    MethodDescriptor<CompRegistryProtos.AwaitCaseStartRequest, CompRegistryProtos.AwaitCaseStartResponse> getAwaitCaseStartMethod;
    if ((getAwaitCaseStartMethod = ExchangeServiceGrpc.getAwaitCaseStartMethod) == null) {
      synchronized (ExchangeServiceGrpc.class) {
        if ((getAwaitCaseStartMethod = ExchangeServiceGrpc.getAwaitCaseStartMethod) == null) {
          // This descriptor is built once and shared by the async, blocking and future stubs and
          // by bindService, so its name and marshallers are the one definition both ends use.
          ExchangeServiceGrpc.getAwaitCaseStartMethod = getAwaitCaseStartMethod =
              MethodDescriptor.<CompRegistryProtos.AwaitCaseStartRequest, CompRegistryProtos.AwaitCaseStartResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "AwaitCaseStart"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  CompRegistryProtos.AwaitCaseStartRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  CompRegistryProtos.AwaitCaseStartResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("AwaitCaseStart"))
                  .build();
          }
        }
     }
     return getAwaitCaseStartMethod;
  }

  private static volatile MethodDescriptor<OrderBookProtos.PlaceOrderRequest,
      OrderBookProtos.PlaceOrderResponse> getPlaceOrderMethod;

  /**
   * Unary order entry. The request and response types come from OrderBookProtos rather than
   * CompRegistryProtos, and the marshallers below must use the same two types.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "PlaceOrder",
      requestType = OrderBookProtos.PlaceOrderRequest.class,
      responseType = OrderBookProtos.PlaceOrderResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<OrderBookProtos.PlaceOrderRequest,
      OrderBookProtos.PlaceOrderResponse> getPlaceOrderMethod() {
    MethodDescriptor<OrderBookProtos.PlaceOrderRequest, OrderBookProtos.PlaceOrderResponse> getPlaceOrderMethod;
    if ((getPlaceOrderMethod = ExchangeServiceGrpc.getPlaceOrderMethod) == null) {
      synchronized (ExchangeServiceGrpc.class) {
        if ((getPlaceOrderMethod = ExchangeServiceGrpc.getPlaceOrderMethod) == null) {
          // This is the same build as the other unary descriptors; the method name "PlaceOrder"
          // appears both in the full name and in the schema supplier, and the two must agree.
          ExchangeServiceGrpc.getPlaceOrderMethod = getPlaceOrderMethod =
              MethodDescriptor.<OrderBookProtos.PlaceOrderRequest, OrderBookProtos.PlaceOrderResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "PlaceOrder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.PlaceOrderRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.PlaceOrderResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("PlaceOrder"))
                  .build();
          }
        }
     }
     return getPlaceOrderMethod;
  }

  private static volatile MethodDescriptor<OrderBookProtos.ModifyOrderRequest,
      OrderBookProtos.ModifyOrderResponse> getModifyOrderMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ModifyOrder",
      requestType = OrderBookProtos.ModifyOrderRequest.class,
      responseType = OrderBookProtos.ModifyOrderResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<OrderBookProtos.ModifyOrderRequest,
      OrderBookProtos.ModifyOrderResponse> getModifyOrderMethod() {
    MethodDescriptor<OrderBookProtos.ModifyOrderRequest, OrderBookProtos.ModifyOrderResponse> getModifyOrderMethod;
    if ((getModifyOrderMethod = ExchangeServiceGrpc.getModifyOrderMethod) == null) {
      synchronized (ExchangeServiceGrpc.class) {
        if ((getModifyOrderMethod = ExchangeServiceGrpc.getModifyOrderMethod) == null) {
          // The ModifyOrder descriptor is published through its own volatile field. Each RPC has a
          // separate cache, so building one descriptor never forces the others to be built.
          ExchangeServiceGrpc.getModifyOrderMethod = getModifyOrderMethod =
              MethodDescriptor.<OrderBookProtos.ModifyOrderRequest, OrderBookProtos.ModifyOrderResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "ModifyOrder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.ModifyOrderRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.ModifyOrderResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("ModifyOrder"))
                  .build();
          }
        }
     }
     return getModifyOrderMethod;
  }

  private static volatile MethodDescriptor<OrderBookProtos.CancelOrderRequest,
      OrderBookProtos.CancelOrderResponse> getCancelOrderMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelOrder",
      requestType = OrderBookProtos.CancelOrderRequest.class,
      responseType = OrderBookProtos.CancelOrderResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<OrderBookProtos.CancelOrderRequest,
      OrderBookProtos.CancelOrderResponse> getCancelOrderMethod() {
    MethodDescriptor<OrderBookProtos.CancelOrderRequest, OrderBookProtos.CancelOrderResponse> getCancelOrderMethod;
    if ((getCancelOrderMethod = ExchangeServiceGrpc.getCancelOrderMethod) == null) {
      synchronized (ExchangeServiceGrpc.class) {
        if ((getCancelOrderMethod = ExchangeServiceGrpc.getCancelOrderMethod) == null) {
          // The CancelOrder descriptor is built like the other order calls. Because
          // getServiceDescriptor lists this getter last, the service descriptor is complete only
          // after all six getters have run under the shared lock.
          ExchangeServiceGrpc.getCancelOrderMethod = getCancelOrderMethod =
              MethodDescriptor.<OrderBookProtos.CancelOrderRequest, OrderBookProtos.CancelOrderResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "CancelOrder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.CancelOrderRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  OrderBookProtos.CancelOrderResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ExchangeServiceMethodDescriptorSupplier("CancelOrder"))
                  .build();
          }
        }
     }
     return getCancelOrderMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ExchangeServiceStub newStub(io.grpc.Channel channel) {
    // The stub only keeps the channel and default CallOptions; it never shuts the channel down, so
    // the channel's lifetime stays with the caller.
    return new ExchangeServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ExchangeServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Calls on this stub block the calling thread until the server answers, or, for the stream,
    // until the next update is read.
    return new ExchangeServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ExchangeServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // This stub has no method for the update stream, because a future holds exactly one response.
    return new ExchangeServiceFutureStub(channel);
  }

  /**
   * Server side: subclass this and override the handlers you serve. Any handler left alone calls
   * asyncUnimplementedUnaryCall, which closes the call with status UNIMPLEMENTED instead of
   * leaving the client waiting.
   */
  public static abstract class ExchangeServiceImplBase implements io.grpc.BindableService {

    public void registerCompetitor(CompRegistryProtos.RegisterCompetitorRequest request,
        io.grpc.stub.StreamObserver<CompRegistryProtos.RegisterCompetitorResponse> responseObserver) {
      // The request argument is ignored; only the descriptor and the observer are needed to fail
      // the call.
      asyncUnimplementedUnaryCall(getRegisterCompetitorMethod(), responseObserver);
    }

    public void streamExchangeUpdates(DataFeedProtos.StreamExchangeUpdatesRequest request,
        io.grpc.stub.StreamObserver<DataFeedProtos.ExchangeUpdate> responseObserver) {
      // The same unimplemented helper is used for the streaming method. It only errors the
      // observer and never reads the call type, so it ends the stream with UNIMPLEMENTED as well.
      asyncUnimplementedUnaryCall(getStreamExchangeUpdatesMethod(), responseObserver);
    }

    public void awaitCaseStart(CompRegistryProtos.AwaitCaseStartRequest request,
        io.grpc.stub.StreamObserver<CompRegistryProtos.AwaitCaseStartResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getAwaitCaseStartMethod(), responseObserver);
    }

    public void placeOrder(OrderBookProtos.PlaceOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.PlaceOrderResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getPlaceOrderMethod(), responseObserver);
    }

    public void modifyOrder(OrderBookProtos.ModifyOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.ModifyOrderResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getModifyOrderMethod(), responseObserver);
    }

    public void cancelOrder(OrderBookProtos.CancelOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.CancelOrderResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getCancelOrderMethod(), responseObserver);
    }

    /**
     * The method is final, so subclasses change behavior only through the six handlers. Each
     * addMethod pairs a descriptor with a server-call wrapper of the matching kind, asyncUnaryCall
     * or asyncServerStreamingCall, and with the method id that MethodHandlers dispatches on. The
     * builder rejects a definition in which a method of the service descriptor has no handler.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getRegisterCompetitorMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                CompRegistryProtos.RegisterCompetitorRequest,
                CompRegistryProtos.RegisterCompetitorResponse>(
                  this, METHODID_REGISTER_COMPETITOR)))
          .addMethod(
            getStreamExchangeUpdatesMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                DataFeedProtos.StreamExchangeUpdatesRequest,
                DataFeedProtos.ExchangeUpdate>(
                  this, METHODID_STREAM_EXCHANGE_UPDATES)))
          .addMethod(
            getAwaitCaseStartMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                CompRegistryProtos.AwaitCaseStartRequest,
                CompRegistryProtos.AwaitCaseStartResponse>(
                  this, METHODID_AWAIT_CASE_START)))
          .addMethod(
            getPlaceOrderMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OrderBookProtos.PlaceOrderRequest,
                OrderBookProtos.PlaceOrderResponse>(
                  this, METHODID_PLACE_ORDER)))
          .addMethod(
            getModifyOrderMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OrderBookProtos.ModifyOrderRequest,
                OrderBookProtos.ModifyOrderResponse>(
                  this, METHODID_MODIFY_ORDER)))
          .addMethod(
            getCancelOrderMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OrderBookProtos.CancelOrderRequest,
                OrderBookProtos.CancelOrderResponse>(
                  this, METHODID_CANCEL_ORDER)))
          .build();
    }
  }

  /**
   * This is the async stub: every method returns at once, and the result arrives on the given
   * StreamObserver from gRPC's threads, not on the caller's thread.
   */
  public static final class ExchangeServiceStub extends io.grpc.stub.AbstractStub<ExchangeServiceStub> {
    private ExchangeServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ExchangeServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with* methods, such as withDeadlineAfter, call this to make a copy carrying
     * the new CallOptions; the original stub keeps its options unchanged.
     */
    @java.lang.Override
    protected ExchangeServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ExchangeServiceStub(channel, callOptions);
    }

    public void registerCompetitor(CompRegistryProtos.RegisterCompetitorRequest request,
        io.grpc.stub.StreamObserver<CompRegistryProtos.RegisterCompetitorResponse> responseObserver) {
      // A new ClientCall is opened on each invocation with the stub's current CallOptions. Success
      // is delivered as one onNext followed by onCompleted, and a non-OK status as onError.
      asyncUnaryCall(
          getChannel().newCall(getRegisterCompetitorMethod(), getCallOptions()), request, responseObserver);
    }

    public void streamExchangeUpdates(DataFeedProtos.StreamExchangeUpdatesRequest request,
        io.grpc.stub.StreamObserver<DataFeedProtos.ExchangeUpdate> responseObserver) {
      // The observer's onNext fires once per ExchangeUpdate, and onCompleted or onError fires when
      // the server ends the stream.
      asyncServerStreamingCall(
          getChannel().newCall(getStreamExchangeUpdatesMethod(), getCallOptions()), request, responseObserver);
    }

    public void awaitCaseStart(CompRegistryProtos.AwaitCaseStartRequest request,
        io.grpc.stub.StreamObserver<CompRegistryProtos.AwaitCaseStartResponse> responseObserver) {
      // The observer hears nothing until the server answers this call, so it may stay pending for
      // as long as the server waits before replying.
      asyncUnaryCall(
          getChannel().newCall(getAwaitCaseStartMethod(), getCallOptions()), request, responseObserver);
    }

    public void placeOrder(OrderBookProtos.PlaceOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.PlaceOrderResponse> responseObserver) {
      // Each call opens its own ClientCall, so concurrent orders on one stub are independent calls
      // sharing the channel.
      asyncUnaryCall(
          getChannel().newCall(getPlaceOrderMethod(), getCallOptions()), request, responseObserver);
    }

    public void modifyOrder(OrderBookProtos.ModifyOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.ModifyOrderResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getModifyOrderMethod(), getCallOptions()), request, responseObserver);
    }

    public void cancelOrder(OrderBookProtos.CancelOrderRequest request,
        io.grpc.stub.StreamObserver<OrderBookProtos.CancelOrderResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCancelOrderMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * This is the blocking stub. A call that ends with a non-OK status surfaces as a
   * StatusRuntimeException thrown to the caller instead of a returned value.
   */
  public static final class ExchangeServiceBlockingStub extends io.grpc.stub.AbstractStub<ExchangeServiceBlockingStub> {
    private ExchangeServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ExchangeServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ExchangeServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      // Copies made through with* options land here, so a deadline set that way applies to every
      // blocking call on the copy.
      return new ExchangeServiceBlockingStub(channel, callOptions);
    }

    public CompRegistryProtos.RegisterCompetitorResponse registerCompetitor(CompRegistryProtos.RegisterCompetitorRequest request) {
      return blockingUnaryCall(
          getChannel(), getRegisterCompetitorMethod(), getCallOptions(), request);
    }

    /**
     * The returned iterator is fed by the open call. hasNext and next block until the next update
     * or the end of the stream arrives, and a failed stream throws from them.
     */
    public java.util.Iterator<DataFeedProtos.ExchangeUpdate> streamExchangeUpdates(
        DataFeedProtos.StreamExchangeUpdatesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), getStreamExchangeUpdatesMethod(), getCallOptions(), request);
    }

    /**
     * The calling thread blocks inside this call until the server replies or the call fails, for
     * example on a deadline set through CallOptions.
     */
    public CompRegistryProtos.AwaitCaseStartResponse awaitCaseStart(CompRegistryProtos.AwaitCaseStartRequest request) {
      return blockingUnaryCall(
          getChannel(), getAwaitCaseStartMethod(), getCallOptions(), request);
    }

    public OrderBookProtos.PlaceOrderResponse placeOrder(OrderBookProtos.PlaceOrderRequest request) {
      return blockingUnaryCall(
          getChannel(), getPlaceOrderMethod(), getCallOptions(), request);
    }

    public OrderBookProtos.ModifyOrderResponse modifyOrder(OrderBookProtos.ModifyOrderRequest request) {
      return blockingUnaryCall(
          getChannel(), getModifyOrderMethod(), getCallOptions(), request);
    }

    public OrderBookProtos.CancelOrderResponse cancelOrder(OrderBookProtos.CancelOrderRequest request) {
      return blockingUnaryCall(
          getChannel(), getCancelOrderMethod(), getCallOptions(), request);
    }
  }

  /**
   * This is the future stub. Each method returns a ListenableFuture that completes with the single
   * response or fails with the call's status error.
   */
  public static final class ExchangeServiceFutureStub extends io.grpc.stub.AbstractStub<ExchangeServiceFutureStub> {
    private ExchangeServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ExchangeServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ExchangeServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ExchangeServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<CompRegistryProtos.RegisterCompetitorResponse> registerCompetitor(
        CompRegistryProtos.RegisterCompetitorRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getRegisterCompetitorMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<CompRegistryProtos.AwaitCaseStartResponse> awaitCaseStart(
        CompRegistryProtos.AwaitCaseStartRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getAwaitCaseStartMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OrderBookProtos.PlaceOrderResponse> placeOrder(
        OrderBookProtos.PlaceOrderRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getPlaceOrderMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OrderBookProtos.ModifyOrderResponse> modifyOrder(
        OrderBookProtos.ModifyOrderRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getModifyOrderMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OrderBookProtos.CancelOrderResponse> cancelOrder(
        OrderBookProtos.CancelOrderRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCancelOrderMethod(), getCallOptions()), request);
    }
  }

  /**
   * Each id must be distinct and match one case in MethodHandlers.invoke. bindService passes, for
   * example, METHODID_PLACE_ORDER (3) with the PlaceOrder descriptor, so case 3 casts the request
   * to PlaceOrderRequest; pairing an id with another method's descriptor would cast a request to
   * the wrong message type.
   */
  private static final int METHODID_REGISTER_COMPETITOR = 0;
  private static final int METHODID_STREAM_EXCHANGE_UPDATES = 1;
  private static final int METHODID_AWAIT_CASE_START = 2;
  private static final int METHODID_PLACE_ORDER = 3;
  private static final int METHODID_MODIFY_ORDER = 4;
  private static final int METHODID_CANCEL_ORDER = 5;

  /**
   * One class implements all four handler interfaces, so a single instance can back any call kind.
   * Here only the unary and server-streaming wrappers are used, and both reach the single-request
   * invoke below.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the handler target that bindService passed as this; every call dispatched by this
     * handler goes to that same instance.
     */
    private final ExchangeServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ExchangeServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts rely on bindService having paired this id with the descriptor of the
      // same RPC, whose marshaller produced exactly that request type.
      switch (methodId) {
        case METHODID_REGISTER_COMPETITOR:
          serviceImpl.registerCompetitor((CompRegistryProtos.RegisterCompetitorRequest) request,
              (io.grpc.stub.StreamObserver<CompRegistryProtos.RegisterCompetitorResponse>) responseObserver);
          break;
        case METHODID_STREAM_EXCHANGE_UPDATES:
          serviceImpl.streamExchangeUpdates((DataFeedProtos.StreamExchangeUpdatesRequest) request,
              (io.grpc.stub.StreamObserver<DataFeedProtos.ExchangeUpdate>) responseObserver);
          break;
        case METHODID_AWAIT_CASE_START:
          serviceImpl.awaitCaseStart((CompRegistryProtos.AwaitCaseStartRequest) request,
              (io.grpc.stub.StreamObserver<CompRegistryProtos.AwaitCaseStartResponse>) responseObserver);
          break;
        case METHODID_PLACE_ORDER:
          serviceImpl.placeOrder((OrderBookProtos.PlaceOrderRequest) request,
              (io.grpc.stub.StreamObserver<OrderBookProtos.PlaceOrderResponse>) responseObserver);
          break;
        case METHODID_MODIFY_ORDER:
          serviceImpl.modifyOrder((OrderBookProtos.ModifyOrderRequest) request,
              (io.grpc.stub.StreamObserver<OrderBookProtos.ModifyOrderResponse>) responseObserver);
          break;
        case METHODID_CANCEL_ORDER:
          serviceImpl.cancelOrder((OrderBookProtos.CancelOrderRequest) request,
              (io.grpc.stub.StreamObserver<OrderBookProtos.CancelOrderResponse>) responseObserver);
          break;
        // This is reached only by an id outside the six constants, which bindService never passes.
        default:
          throw new AssertionError();
      }
    }

    /**
     * The stream-in form is used only by client-streaming and bidirectional registrations.
     * bindService registers none, so every id falls to the AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The schema suppliers read the file descriptor from ExchangeProtos and find the service by its
   * plain name "ExchangeService", which must equal the last part of SERVICE_NAME. Otherwise
   * findServiceByName returns null and schema lookups find no service.
   */
  private static abstract class ExchangeServiceBaseDescriptorSupplier implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ExchangeServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ExchangeProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // This re-queries the file descriptor on every call, with no cache; it is used only by
      // schema lookups, not on the request path.
      return getFileDescriptor().findServiceByName("ExchangeService");
    }
  }

  /**
   * This supplier describes the service as a whole and is attached in getServiceDescriptor. It
   * adds nothing to the base, and the distinct class separates it from the per-method supplier.
   */
  private static final class ExchangeServiceFileDescriptorSupplier
      extends ExchangeServiceBaseDescriptorSupplier {
    ExchangeServiceFileDescriptorSupplier() {}
  }

  /**
   * One instance is attached to each method descriptor, holding the plain method name, such as
   * "PlaceOrder", used to find that method inside the service.
   */
  private static final class ExchangeServiceMethodDescriptorSupplier
      extends ExchangeServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ExchangeServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // This returns null when the stored name does not match any method of the service, so the
      // name passed at construction must match exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * The cached service descriptor is shared by bindService and any caller of getServiceDescriptor,
   * and it is guarded by the same class lock as the method caches.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Clients and servers see the same set of six methods because this descriptor is assembled from
   * the same cached getters the stubs and bindService use.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ExchangeServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The build, done once under the lock, forces all six method descriptors into existence.
          // ServiceDescriptor rejects a method whose service part differs from SERVICE_NAME or
          // whose full name repeats, so a mismatched descriptor fails here on first use rather
          // than at call time.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ExchangeServiceFileDescriptorSupplier())
              .addMethod(getRegisterCompetitorMethod())
              .addMethod(getStreamExchangeUpdatesMethod())
              .addMethod(getAwaitCaseStartMethod())
              .addMethod(getPlaceOrderMethod())
              .addMethod(getModifyOrderMethod())
              .addMethod(getCancelOrderMethod())
              .build();
        }
      }
    }
    // The local result avoids a second volatile read, and every caller gets the one descriptor
    // instance.
    return result;
  }
}
