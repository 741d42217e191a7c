package app.graph.reduce;

import app.graph.EdgeUpdate;

// Стадия обработки
public interface VisitStage {
    // Обработка контекста
    void run(PassContext context);
    
    // Получить посещённые рёбра
    EdgeUpdate getVisited();
}
