/*
 * Defines the client and server bindings for a gRPC service with five unary RPCs, each carrying
 * RoundManagerProtos request and response messages. Each RPC has a lazily built method descriptor,
 * cached in a volatile static field. The three client stubs (callback, blocking and
 * ListenableFuture) send calls over a Channel through those descriptors. On the server,
 * bindService pairs each descriptor with a MethodHandlers object whose integer id routes the call
 * to the matching overridable method of RoundManagerServiceImplBase. Descriptor suppliers link
 * every descriptor back to the protobuf file descriptor so that its schema can be inspected at run
 * time.
 */
package edu.norvafen.midwesttrading.xchange;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class RoundManagerServiceGrpc {

  private RoundManagerServiceGrpc() {}

  /**
   * Every full method name is built as this name, a slash and the RPC name, for example
   * "...RoundManagerService/EndRound". Client and server must agree on this string for calls to
   * route, and it also keys the ServiceDescriptor built at the end of the class.
   */
  public static final String SERVICE_NAME = "edu.norvafen.midwesttrading.xchange.RoundManagerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<RoundManagerProtos.BroadcastCompetitionEventRequest,
      RoundManagerProtos.BroadcastCompetitionEventResponse> getBroadcastCompetitionEventMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BroadcastCompetitionEvent",
      requestType = RoundManagerProtos.BroadcastCompetitionEventRequest.class,
      responseType = RoundManagerProtos.BroadcastCompetitionEventResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RoundManagerProtos.BroadcastCompetitionEventRequest,
      RoundManagerProtos.BroadcastCompetitionEventResponse> getBroadcastCompetitionEventMethod() {
    // The volatile field is read once into a local so that the common, already-built path costs a
    // single volatile read. If it is null, the class lock is taken and the field is checked again.
    // When two threads both see null at first, only the one that gets the lock first builds the
    // descriptor, and the second finds it set on the recheck.
    io.grpc.MethodDescriptor<RoundManagerProtos.BroadcastCompetitionEventRequest, RoundManagerProtos.BroadcastCompetitionEventResponse> getBroadcastCompetitionEventMethod;
    if ((getBroadcastCompetitionEventMethod = RoundManagerServiceGrpc.getBroadcastCompetitionEventMethod) == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        if ((getBroadcastCompetitionEventMethod = RoundManagerServiceGrpc.getBroadcastCompetitionEventMethod) == null) {
          // Both marshallers are derived from the messages' default instances and parse bytes with
          // those types' parsers. The schema supplier resolves the protobuf method by the same
          // name string only when something asks for it, so it does no lookup at build time.
          RoundManagerServiceGrpc.getBroadcastCompetitionEventMethod = getBroadcastCompetitionEventMethod = 
              io.grpc.MethodDescriptor.<RoundManagerProtos.BroadcastCompetitionEventRequest, RoundManagerProtos.BroadcastCompetitionEventResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "BroadcastCompetitionEvent"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.BroadcastCompetitionEventRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.BroadcastCompetitionEventResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RoundManagerServiceMethodDescriptorSupplier("BroadcastCompetitionEvent"))
              .build();
        }
      }
    }
    // After the first build, every call returns the same instance, so the stubs, bindService and
    // getServiceDescriptor all share one descriptor per RPC.
    return getBroadcastCompetitionEventMethod;
  }

  /**
   * Cache for the EndRound descriptor, filled by the getter below with the same double-checked
   * locking.
   */
  private static volatile io.grpc.MethodDescriptor<RoundManagerProtos.EndRoundRequest,
      RoundManagerProtos.EndRoundResponse> getEndRoundMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "EndRound",
      requestType = RoundManagerProtos.EndRoundRequest.class,
      responseType = RoundManagerProtos.EndRoundResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RoundManagerProtos.EndRoundRequest,
      RoundManagerProtos.EndRoundResponse> getEndRoundMethod() {
    io.grpc.MethodDescriptor<RoundManagerProtos.EndRoundRequest, RoundManagerProtos.EndRoundResponse> getEndRoundMethod;
    if ((getEndRoundMethod = RoundManagerServiceGrpc.getEndRoundMethod) == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        if ((getEndRoundMethod = RoundManagerServiceGrpc.getEndRoundMethod) == null) {
          // The string "EndRound" serves two uses: it forms the wire method name and it is the
          // name the method supplier passes to findMethodByName. If it differs from the proto's
          // method name, that lookup yields null.
          RoundManagerServiceGrpc.getEndRoundMethod = getEndRoundMethod = 
              io.grpc.MethodDescriptor.<RoundManagerProtos.EndRoundRequest, RoundManagerProtos.EndRoundResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "EndRound"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.EndRoundRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.EndRoundResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RoundManagerServiceMethodDescriptorSupplier("EndRound"))
              .build();
        }
      }
    }
    return getEndRoundMethod;
  }

  /**
   * Cache for the StartCase descriptor, written only while the class lock is held.
   */
  private static volatile io.grpc.MethodDescriptor<RoundManagerProtos.StartCaseRequest,
      RoundManagerProtos.StartCaseResponse> getStartCaseMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StartCase",
      requestType = RoundManagerProtos.StartCaseRequest.class,
      responseType = RoundManagerProtos.StartCaseResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RoundManagerProtos.StartCaseRequest,
      RoundManagerProtos.StartCaseResponse> getStartCaseMethod() {
    io.grpc.MethodDescriptor<RoundManagerProtos.StartCaseRequest, RoundManagerProtos.StartCaseResponse> getStartCaseMethod;
    if ((getStartCaseMethod = RoundManagerServiceGrpc.getStartCaseMethod) == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        if ((getStartCaseMethod = RoundManagerServiceGrpc.getStartCaseMethod) == null) {
          // The full name becomes SERVICE_NAME plus "/StartCase", and the marshallers are bound to
          // StartCaseRequest and StartCaseResponse.
          RoundManagerServiceGrpc.getStartCaseMethod = getStartCaseMethod = 
              io.grpc.MethodDescriptor.<RoundManagerProtos.StartCaseRequest, RoundManagerProtos.StartCaseResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "StartCase"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.StartCaseRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.StartCaseResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RoundManagerServiceMethodDescriptorSupplier("StartCase"))
              .build();
        }
      }
    }
    return getStartCaseMethod;
  }

  /**
   * Cache for the BSUpdate descriptor. The RPC name is used exactly as written, in the wire name
   * and in the server method bSUpdate.
   */
  private static volatile io.grpc.MethodDescriptor<RoundManagerProtos.BSUpdateRequest,
      RoundManagerProtos.BSUpdateResponse> getBSUpdateMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BSUpdate",
      requestType = RoundManagerProtos.BSUpdateRequest.class,
      responseType = RoundManagerProtos.BSUpdateResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RoundManagerProtos.BSUpdateRequest,
      RoundManagerProtos.BSUpdateResponse> getBSUpdateMethod() {
    io.grpc.MethodDescriptor<RoundManagerProtos.BSUpdateRequest, RoundManagerProtos.BSUpdateResponse> getBSUpdateMethod;
    if ((getBSUpdateMethod = RoundManagerServiceGrpc.getBSUpdateMethod) == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        if ((getBSUpdateMethod = RoundManagerServiceGrpc.getBSUpdateMethod) == null) {
          // The descriptor is built once under the class lock and published through the volatile
          // field, so other threads never see a partly built descriptor.
          RoundManagerServiceGrpc.getBSUpdateMethod = getBSUpdateMethod = 
              io.grpc.MethodDescriptor.<RoundManagerProtos.BSUpdateRequest, RoundManagerProtos.BSUpdateResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "BSUpdate"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.BSUpdateRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.BSUpdateResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RoundManagerServiceMethodDescriptorSupplier("BSUpdate"))
              .build();
        }
      }
    }
    return getBSUpdateMethod;
  }

  /**
   * The request and response types here are NumConnectedBotsRequest and NumConnectedBotsResponse,
   * while the RPC itself is named NumConnectedBotsUpdate. The wire name comes from the string
   * literal, not from the type names.
   */
  private static volatile io.grpc.MethodDescriptor<RoundManagerProtos.NumConnectedBotsRequest,
      RoundManagerProtos.NumConnectedBotsResponse> getNumConnectedBotsUpdateMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "NumConnectedBotsUpdate",
      requestType = RoundManagerProtos.NumConnectedBotsRequest.class,
      responseType = RoundManagerProtos.NumConnectedBotsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RoundManagerProtos.NumConnectedBotsRequest,
      RoundManagerProtos.NumConnectedBotsResponse> getNumConnectedBotsUpdateMethod() {
    io.grpc.MethodDescriptor<RoundManagerProtos.NumConnectedBotsRequest, RoundManagerProtos.NumConnectedBotsResponse> getNumConnectedBotsUpdateMethod;
    if ((getNumConnectedBotsUpdateMethod = RoundManagerServiceGrpc.getNumConnectedBotsUpdateMethod) == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        if ((getNumConnectedBotsUpdateMethod = RoundManagerServiceGrpc.getNumConnectedBotsUpdateMethod) == null) {
          // The literal "NumConnectedBotsUpdate" must match the proto method for both routing and
          // the schema lookup, even though the message types carry a different name.
          RoundManagerServiceGrpc.getNumConnectedBotsUpdateMethod = getNumConnectedBotsUpdateMethod = 
              io.grpc.MethodDescriptor.<RoundManagerProtos.NumConnectedBotsRequest, RoundManagerProtos.NumConnectedBotsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "NumConnectedBotsUpdate"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.NumConnectedBotsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RoundManagerProtos.NumConnectedBotsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RoundManagerServiceMethodDescriptorSupplier("NumConnectedBotsUpdate"))
              .build();
        }
      }
    }
    return getNumConnectedBotsUpdateMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RoundManagerServiceStub newStub(io.grpc.Channel channel) {
    // The stub starts with default CallOptions. The with* methods inherited from AbstractStub
    // return new stubs through build, leaving this one unchanged.
    return new RoundManagerServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RoundManagerServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Each call on this stub blocks the calling thread until the single response arrives. A failed
    // call surfaces as a StatusRuntimeException instead of a return value.
    return new RoundManagerServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RoundManagerServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Each call returns at once with a future that completes with the response or fails with the
    // call's error status.
    return new RoundManagerServiceFutureStub(channel);
  }

  /**
   * A server implementation subclasses this type and overrides the RPCs it supports. Any method
   * left as is answers its callers with an UNIMPLEMENTED status instead of failing on the server.
   */
  public static abstract class RoundManagerServiceImplBase implements io.grpc.BindableService {

    public void broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.BroadcastCompetitionEventResponse> responseObserver) {
      // The request is ignored, and the observer is closed with UNIMPLEMENTED, naming this
      // method's full name.
      asyncUnimplementedUnaryCall(getBroadcastCompetitionEventMethod(), responseObserver);
    }

    public void endRound(RoundManagerProtos.EndRoundRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.EndRoundResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getEndRoundMethod(), responseObserver);
    }

    public void startCase(RoundManagerProtos.StartCaseRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.StartCaseResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getStartCaseMethod(), responseObserver);
    }

    public void bSUpdate(RoundManagerProtos.BSUpdateRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.BSUpdateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getBSUpdateMethod(), responseObserver);
    }

    public void numConnectedBotsUpdate(RoundManagerProtos.NumConnectedBotsRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.NumConnectedBotsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getNumConnectedBotsUpdateMethod(), responseObserver);
    }

    /**
     * Each RPC is registered as a unary handler whose method id must match the case for the same
     * RPC in MethodHandlers.invoke. Adding an RPC therefore needs a descriptor getter, an id
     * constant, a switch case and an addMethod entry here. Because the method is final, subclasses
     * cannot change this wiring.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getBroadcastCompetitionEventMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                RoundManagerProtos.BroadcastCompetitionEventRequest,
                RoundManagerProtos.BroadcastCompetitionEventResponse>(
                  this, METHODID_BROADCAST_COMPETITION_EVENT)))
          .addMethod(
            getEndRoundMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                RoundManagerProtos.EndRoundRequest,
                RoundManagerProtos.EndRoundResponse>(
                  this, METHODID_END_ROUND)))
          .addMethod(
            getStartCaseMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                RoundManagerProtos.StartCaseRequest,
                RoundManagerProtos.StartCaseResponse>(
                  this, METHODID_START_CASE)))
          .addMethod(
            getBSUpdateMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                RoundManagerProtos.BSUpdateRequest,
                RoundManagerProtos.BSUpdateResponse>(
                  this, METHODID_BSUPDATE)))
          .addMethod(
            getNumConnectedBotsUpdateMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                RoundManagerProtos.NumConnectedBotsRequest,
                RoundManagerProtos.NumConnectedBotsResponse>(
                  this, METHODID_NUM_CONNECTED_BOTS_UPDATE)))
          .build();
    }
  }

  /**
   * The callback stub delivers each result to the given StreamObserver, through onNext followed by
   * onCompleted, or through onError.
   */
  public static final class RoundManagerServiceStub extends io.grpc.stub.AbstractStub<RoundManagerServiceStub> {
    private RoundManagerServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private RoundManagerServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this hook whenever options change, for example through withDeadline, to
     * obtain a new stub on the same channel with the new CallOptions.
     */
    @Override
    protected RoundManagerServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new RoundManagerServiceStub(channel, callOptions);
    }

    public void broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.BroadcastCompetitionEventResponse> responseObserver) {
      // Every invocation opens a new ClientCall with the stub's current options. asyncUnaryCall
      // sends the single request, half-closes the call, and returns without waiting.
      asyncUnaryCall(
          getChannel().newCall(getBroadcastCompetitionEventMethod(), getCallOptions()), request, responseObserver);
    }

    public void endRound(RoundManagerProtos.EndRoundRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.EndRoundResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getEndRoundMethod(), getCallOptions()), request, responseObserver);
    }

    public void startCase(RoundManagerProtos.StartCaseRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.StartCaseResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getStartCaseMethod(), getCallOptions()), request, responseObserver);
    }

    public void bSUpdate(RoundManagerProtos.BSUpdateRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.BSUpdateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getBSUpdateMethod(), getCallOptions()), request, responseObserver);
    }

    public void numConnectedBotsUpdate(RoundManagerProtos.NumConnectedBotsRequest request,
        io.grpc.stub.StreamObserver<RoundManagerProtos.NumConnectedBotsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getNumConnectedBotsUpdateMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * The blocking stub shares the channel and CallOptions handling of the other stubs but returns
   * responses directly to the caller.
   */
  public static final class RoundManagerServiceBlockingStub extends io.grpc.stub.AbstractStub<RoundManagerServiceBlockingStub> {
    private RoundManagerServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private RoundManagerServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected RoundManagerServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new RoundManagerServiceBlockingStub(channel, callOptions);
    }

    public RoundManagerProtos.BroadcastCompetitionEventResponse broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest request) {
      // blockingUnaryCall starts the call and waits for its one response, so a deadline in the
      // CallOptions is the way to bound how long the caller waits.
      return blockingUnaryCall(
          getChannel(), getBroadcastCompetitionEventMethod(), getCallOptions(), request);
    }

    public RoundManagerProtos.EndRoundResponse endRound(RoundManagerProtos.EndRoundRequest request) {
      return blockingUnaryCall(
          getChannel(), getEndRoundMethod(), getCallOptions(), request);
    }

    public RoundManagerProtos.StartCaseResponse startCase(RoundManagerProtos.StartCaseRequest request) {
      return blockingUnaryCall(
          getChannel(), getStartCaseMethod(), getCallOptions(), request);
    }

    public RoundManagerProtos.BSUpdateResponse bSUpdate(RoundManagerProtos.BSUpdateRequest request) {
      return blockingUnaryCall(
          getChannel(), getBSUpdateMethod(), getCallOptions(), request);
    }

    public RoundManagerProtos.NumConnectedBotsResponse numConnectedBotsUpdate(RoundManagerProtos.NumConnectedBotsRequest request) {
      return blockingUnaryCall(
          getChannel(), getNumConnectedBotsUpdateMethod(), getCallOptions(), request);
    }
  }

  /**
   * The future stub suits callers that want to chain or combine results with Guava's
   * ListenableFuture instead of registering callbacks.
   */
  public static final class RoundManagerServiceFutureStub extends io.grpc.stub.AbstractStub<RoundManagerServiceFutureStub> {
    private RoundManagerServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private RoundManagerServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected RoundManagerServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new RoundManagerServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<RoundManagerProtos.BroadcastCompetitionEventResponse> broadcastCompetitionEvent(
        RoundManagerProtos.BroadcastCompetitionEventRequest request) {
      // No observer is passed here; the outcome, whether a response or an error status, is carried
      // entirely by the returned future.
      return futureUnaryCall(
          getChannel().newCall(getBroadcastCompetitionEventMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<RoundManagerProtos.EndRoundResponse> endRound(
        RoundManagerProtos.EndRoundRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getEndRoundMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<RoundManagerProtos.StartCaseResponse> startCase(
        RoundManagerProtos.StartCaseRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getStartCaseMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<RoundManagerProtos.BSUpdateResponse> bSUpdate(
        RoundManagerProtos.BSUpdateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getBSUpdateMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<RoundManagerProtos.NumConnectedBotsResponse> numConnectedBotsUpdate(
        RoundManagerProtos.NumConnectedBotsRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getNumConnectedBotsUpdateMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the only link between a registration in bindService and a case in
   * MethodHandlers.invoke. They must stay distinct, but their order has no other meaning.
   */
  private static final int METHODID_BROADCAST_COMPETITION_EVENT = 0;
  private static final int METHODID_END_ROUND = 1;
  private static final int METHODID_START_CASE = 2;
  private static final int METHODID_BSUPDATE = 3;
  private static final int METHODID_NUM_CONNECTED_BOTS_UPDATE = 4;

  /**
   * One handler class implements all four gRPC call shapes so that a single type can serve any
   * registration. In this service only the unary invoke has real cases.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The handler holds the service instance that bindService was called on, so every call is
     * dispatched to that same object.
     */
    private final RoundManagerServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(RoundManagerServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts line up because bindService gives each id the descriptor whose
      // marshallers produce exactly that request type. For example, id 1 always arrives carrying
      // an EndRoundRequest.
      switch (methodId) {
        case METHODID_BROADCAST_COMPETITION_EVENT:
          serviceImpl.broadcastCompetitionEvent((RoundManagerProtos.BroadcastCompetitionEventRequest) request,
              (io.grpc.stub.StreamObserver<RoundManagerProtos.BroadcastCompetitionEventResponse>) responseObserver);
          break;
        case METHODID_END_ROUND:
          serviceImpl.endRound((RoundManagerProtos.EndRoundRequest) request,
              (io.grpc.stub.StreamObserver<RoundManagerProtos.EndRoundResponse>) responseObserver);
          break;
        case METHODID_START_CASE:
          serviceImpl.startCase((RoundManagerProtos.StartCaseRequest) request,
              (io.grpc.stub.StreamObserver<RoundManagerProtos.StartCaseResponse>) responseObserver);
          break;
        case METHODID_BSUPDATE:
          serviceImpl.bSUpdate((RoundManagerProtos.BSUpdateRequest) request,
              (io.grpc.stub.StreamObserver<RoundManagerProtos.BSUpdateResponse>) responseObserver);
          break;
        case METHODID_NUM_CONNECTED_BOTS_UPDATE:
          serviceImpl.numConnectedBotsUpdate((RoundManagerProtos.NumConnectedBotsRequest) request,
              (io.grpc.stub.StreamObserver<RoundManagerProtos.NumConnectedBotsResponse>) responseObserver);
          break;
        // This case is reached only for an id outside 0 to 4, such as 5, which means the ids and
        // the cases have drifted apart.
        default:
          throw new AssertionError();
      }
    }

    /**
     * This is the entry point for client-streaming and bidirectional calls. The service registers
     * none, so every id falls to the default case and throws.
     */
    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Base type for the schema suppliers. It exposes the proto file descriptor and finds the service
   * in it by its simple name "RoundManagerService". If no service has that name,
   * getServiceDescriptor returns null.
   */
  private static abstract class RoundManagerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RoundManagerServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from RoundManagerProtos, the same class whose message types the
      // marshallers use.
      return RoundManagerProtos.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("RoundManagerService");
    }
  }

  /**
   * This supplier is attached to the whole ServiceDescriptor and adds nothing to the file and
   * service lookups it inherits.
   */
  private static final class RoundManagerServiceFileDescriptorSupplier
      extends RoundManagerServiceBaseDescriptorSupplier {
    RoundManagerServiceFileDescriptorSupplier() {}
  }

  /**
   * A per-RPC supplier attached to each method descriptor, which adds a lookup of that one method
   * inside the service.
   */
  private static final class RoundManagerServiceMethodDescriptorSupplier
      extends RoundManagerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    RoundManagerServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The service and the method are looked up again on every call rather than cached, and the
      // result is null if the name is absent from the proto.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the aggregate descriptor, published the same way as the method descriptor fields.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // The lock is the same class lock that the method getters use, and Java monitors are
    // reentrant. Calling those getters while this lock is held therefore cannot deadlock, even
    // when they must build their own descriptors.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RoundManagerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Every one of the five method descriptors is added here. An RPC left out of this list
          // would be missing from the service definition that bindService builds.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new RoundManagerServiceFileDescriptorSupplier())
              .addMethod(getBroadcastCompetitionEventMethod())
              .addMethod(getEndRoundMethod())
              .addMethod(getStartCaseMethod())
              .addMethod(getBSUpdateMethod())
              .addMethod(getNumConnectedBotsUpdateMethod())
              .build();
        }
      }
    }
    // The result is the local copy, which saves a second volatile read and is never null once the
    // block above has run.
    return result;
  }
}
