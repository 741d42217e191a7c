using Lib;

Console.WriteLine(Greeter.Greet("world"));
