"""Stand-in case manager, not a real case.

The exchange launches each round's case managers as
    <python> -m <program> --username U --password P --port <grpc port> [--key value ...]
This stand-in drives a case through the exchange's RoundManagerService with the credentials it is
given: after --wait seconds it starts the case, sends the Black-Scholes parameters (--t, --r, --q)
for each option code in --options, broadcasts --message, and after --duration seconds ends the
round with --keep_competitors and the --round_end_prices (CODE=PRICE,...).

Its message classes are generated with protoc from the exchange's own .proto files at start-up.
Needs Debian's python3-grpcio, python3-protobuf and protobuf-compiler; run it from the repository
root.
"""
import argparse
import pathlib
import subprocess
import sys
import tempfile
import time

import grpc

PROTO_DIR = pathlib.Path(__file__).resolve().parent.parent / "src" / "main" / "proto"


def load_round_manager():
    """Generates the Python message classes into a temporary folder and imports them."""
    out = tempfile.mkdtemp(prefix="casemanager-")
    protos = sorted(str(p) for p in PROTO_DIR.glob("*.proto"))
    subprocess.run(["protoc", f"-I{PROTO_DIR}", f"--python_out={out}", *protos], check=True)
    sys.path.insert(0, out)
    import competitor_pb2
    import round_manager_pb2
    return competitor_pb2, round_manager_pb2


class RoundManager:
    """Calls each RPC of RoundManagerService by the name and types its descriptor gives."""

    def __init__(self, channel, module):
        service = module.DESCRIPTOR.services_by_name["RoundManagerService"]
        for method in service.methods:
            request = getattr(module, method.input_type.name)
            response = getattr(module, method.output_type.name)
            call = channel.unary_unary(f"/{service.full_name}/{method.name}",
                                       request_serializer=request.SerializeToString,
                                       response_deserializer=response.FromString)
            setattr(self, method.name, call)


def report(name, response):
    print(f"{name}: {type(response).Status.Name(response.status)} {getattr(response, 'message', '')}".rstrip(),
          flush=True)
    return response


def parse_prices(text):
    return dict(pair.split("=", 1) for pair in text.split(",") if pair)


def main(argv=None):
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--username", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--port", required=True)
    parser.add_argument("--host", default="localhost")
    parser.add_argument("--wait", type=float, default=0)
    parser.add_argument("--duration", type=float, default=60)
    parser.add_argument("--options", default="")
    parser.add_argument("--t", type=float, default=0.25)
    parser.add_argument("--r", type=float, default=0.0)
    parser.add_argument("--q", type=float, default=0.0)
    parser.add_argument("--message", default="The case has started")
    parser.add_argument("--keep_competitors", default="false")
    parser.add_argument("--round_end_prices", default="")
    args = parser.parse_args(argv)

    competitor_pb2, round_manager_pb2 = load_round_manager()
    creds = competitor_pb2.CompetitorCredentials(username=args.username, password=args.password)
    with grpc.insecure_channel(f"{args.host}:{args.port}") as channel:
        grpc.channel_ready_future(channel).result(timeout=60)
        manager = RoundManager(channel, round_manager_pb2)

        time.sleep(args.wait)
        bots = manager.NumConnectedBotsUpdate(round_manager_pb2.NumConnectedBotsRequest())
        print(f"{bots.num} bots connected; starting the case", flush=True)
        report("StartCase", manager.StartCase(round_manager_pb2.StartCaseRequest(competitor=creds)))

        parameters = {code: round_manager_pb2.BSUpdateRequest.BSParameters(t=args.t, r=args.r, q=args.q)
                      for code in args.options.split(",") if code}
        report("BSUpdate", manager.BSUpdate(round_manager_pb2.BSUpdateRequest(competitor=creds, parameters=parameters)))
        report("BroadcastCompetitionEvent", manager.BroadcastCompetitionEvent(
            round_manager_pb2.BroadcastCompetitionEventRequest(competitor=creds, message=args.message)))

        time.sleep(args.duration)
        report("EndRound", manager.EndRound(round_manager_pb2.EndRoundRequest(
            competitor=creds,
            keep_competitors=args.keep_competitors.lower() == "true",
            round_end_prices=parse_prices(args.round_end_prices))))


if __name__ == "__main__":
    main()
